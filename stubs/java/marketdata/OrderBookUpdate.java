// Stand-in for the host platform's order book update: the entries of one instrument.
package marketdata;

import java.util.ArrayList;
import java.util.List;

public class OrderBookUpdate {
  public final String key;
  public final List<OrderBookEntry> entries = new ArrayList<>();

  public OrderBookUpdate(String key) { this.key = key; }

  public void add(OrderBookEntry entry) { entries.add(entry); }

  @Override
  public String toString() { return "OrderBookUpdate[" + key + " " + entries + "]"; }
}
