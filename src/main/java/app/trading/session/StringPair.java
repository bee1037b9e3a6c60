/*
 * Mutable holder for two strings, first and second, set by the constructor.
 */
package app.trading.session;

class StringPair {
  String first, second;

  StringPair(String a, String b) {
    this.first = a;
    this.second = b;
  }
}
