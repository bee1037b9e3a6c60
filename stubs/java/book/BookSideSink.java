// Stand-in for the host platform's order book sink: the levels of each side, in the order added.
package book;

import java.util.ArrayList;
import java.util.List;

public class BookSideSink {
  public final List<PriceLevel> bids = new ArrayList<>(), offers = new ArrayList<>();

  public void addBid(PriceLevel level) { bids.add(level); }
  public void addOffer(PriceLevel level) { offers.add(level); }
}
