/*
 * Holds the outcome of a close: either empty, with null symbol and label and a zero price, or a
 * symbol, label and price that are always set together.
 */
package app.trading.session;

class CloseResult {
  /**
   * Stays true only for the no-argument constructor; the three-argument constructor clears it.
   */
  boolean empty = true;
  String symbol;
  String label;
  double price = 0;

  CloseResult() {}

  CloseResult(String symbol, String label, double price) {
    this.empty = false;
    this.symbol = symbol;
    this.label = label;
    this.price = price;
  }
}
