// Stand-in for the host platform's order book entry; one made from an order id alone is a delete.
package marketdata;

public record OrderBookEntry(boolean offer, float price, int volume, long priority, String orderId) {
  public OrderBookEntry(String orderId) { this(false, 0f, 0, 0L, orderId); }
}
