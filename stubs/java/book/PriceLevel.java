// Stand-in for the host platform's order book price level: the orders at one price on one side.
package book;

import java.util.ArrayList;
import java.util.List;

public class PriceLevel {
  public record LevelOrder(String orderId, long priority, int volume) {}

  private final float price;
  private final boolean offer;
  public final List<LevelOrder> orders = new ArrayList<>();

  public PriceLevel(float price, boolean offer) {
    this.price = price;
    this.offer = offer;
  }

  public boolean isOffer() { return offer; }
  public void addOrder(String orderId, long priority, int volume) { orders.add(new LevelOrder(orderId, priority, volume)); }

  @Override
  public String toString() { return (offer ? "offer " : "bid ") + price + " " + orders; }
}
