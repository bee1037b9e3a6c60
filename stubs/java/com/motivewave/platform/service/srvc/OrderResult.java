// Stand-in for the host platform's order result.
package com.motivewave.platform.service.srvc;

import model.Order;

public record OrderResult(Order order, String error) {
  public OrderResult() { this(null, null); }
  public OrderResult(String error) { this(null, error); }
  public OrderResult(Order order) { this(order, null); }
}
