// Stand-in for the broker's Java API: a market's order-by-order book at one moment.
package com.t4login.api;

import com.t4login.definitions.BidOffer;

import java.util.List;

public record MBOSnapshot(Market market, List<Order> orders) {
  /** One resting order; its price is in ticks of the market. */
  public static class Order {
    private final String orderID;
    private final BidOffer bidOffer;
    private final long price, priority;
    private final int volume;

    public Order(String orderID, BidOffer bidOffer, long price, long priority, int volume) {
      this.orderID = orderID;
      this.bidOffer = bidOffer;
      this.price = price;
      this.priority = priority;
      this.volume = volume;
    }

    public String getOrderID() { return orderID; }
    public BidOffer getBidOffer() { return bidOffer; }
    public long getPrice() { return price; }
    public long getPriority() { return priority; }
    public int getVolume() { return volume; }
  }
}
