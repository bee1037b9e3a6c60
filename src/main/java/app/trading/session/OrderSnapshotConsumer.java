/*
 * Builds one side-aware book from a market-by-order snapshot. Each order's price is converted to a
 * float through the BookManager's converter and grouped into a PriceLevel in the shared price map.
 * Each newly created level is registered with the book sink as a bid or an offer.
 */
package app.trading.session;

import com.t4login.api.MBOSnapshot;
import com.t4login.api.Market;
import com.t4login.definitions.BidOffer;

import book.BookSideSink;
import book.PriceLevel;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.Consumer;

class OrderSnapshotConsumer implements Consumer<MBOSnapshot.Order> {
  final Market market;
  final HashMap<Float, PriceLevel> ordersByPrice;
  final BookSideSink bookSink;
  
  final BookManager owner;

  OrderSnapshotConsumer(BookManager o, Market market, HashMap<Float, PriceLevel> ordersByPrice,
      BookSideSink bookSink) 
  {
    this.owner = Objects.requireNonNull(o);
    this.market = market;
    this.ordersByPrice = ordersByPrice;
    this.bookSink = bookSink;
  }

  public void addOrder(MBOSnapshot.Order order) {
    var price = this.owner.converter.toFloatPrice(order.getPrice(), market);
    // true means offer and false means bid.
    boolean side = order.getBidOffer() == BidOffer.Offer;
    var level = this.ordersByPrice.get(price);
    // The map is keyed by price alone, so a level on the opposite side at that price is replaced
    // in the map. This method does not remove the old level from the sink.
    if(level == null || level.isOffer() != side) {
      level = new PriceLevel(price, side);
      this.ordersByPrice.put(price, level);
      if(side) this.bookSink.addOffer(level);
      else this.bookSink.addBid(level);
    }

    // The order joins its level with its id, priority and volume.
    level.addOrder(order.getOrderID(), order.getPriority(), order.getVolume());
  }


  @Override
  public void accept(MBOSnapshot.Order order) {
    addOrder(order);
  }
}
