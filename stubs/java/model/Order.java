// Stand-in for the host platform's order.
package model;

import com.motivewave.platform.common.Enums.OrderStatus;

public class Order {
  private final String orderId, instrumentKey;
  private OrderStatus status = OrderStatus.WORKING;

  public Order(String orderId, String instrumentKey) {
    this.orderId = orderId;
    this.instrumentKey = instrumentKey;
  }

  public String getOrderId() { return orderId; }
  public String getReferenceId() { return null; }
  public String getPositionTag() { return null; }
  public String getInstrumentKey() { return instrumentKey; }
  public OrderStatus getStatus() { return status; }
  public void setStatus(OrderStatus status) { this.status = status; }
  public boolean isClosed() { return status != OrderStatus.WORKING; }

  @Override
  public String toString() { return "Order[" + orderId + " " + instrumentKey + " " + status + "]"; }
}
