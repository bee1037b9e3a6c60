/*
 * Turns a market's order snapshot into price levels. One OrderSnapshotConsumer receives every
 * order of the snapshot, given this manager, the snapshot's market, a fresh price-keyed map and
 * the caller's sink, and the filled map is then returned.
 */
package app.trading.session;

import com.t4login.api.MBOSnapshot;
import com.t4login.api.Market;

import book.BookSideSink;
import book.PriceLevel;

import java.util.HashMap;

/** Owner of OrderSnapshotConsumer: turns a market's order snapshot into price levels. */
public class BookManager {
  /** Snapshot prices are in ticks of the market. */
  static class PriceConverter {
    /**
     * The tick count times the market's minimum increment, narrowed to float: 24242 ticks at an
     * increment of 0.25 give 6060.5.
     */
    float toFloatPrice(long ticks, Market market) { return (float) (ticks * market.minPriceIncrement()); }
  }

  final PriceConverter converter = new PriceConverter();

  /** Adds every order of the snapshot to its level in the sink; returns the levels by price. */
  public HashMap<Float, PriceLevel> loadSnapshot(MBOSnapshot snapshot, BookSideSink sink) {
    var levels = new HashMap<Float, PriceLevel>();
    snapshot.orders().forEach(new OrderSnapshotConsumer(this, snapshot.market(), levels, sink));
    return levels;
  }
}
