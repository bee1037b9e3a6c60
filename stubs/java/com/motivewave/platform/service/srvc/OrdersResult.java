// Stand-in for the host platform's result of a list of orders.
package com.motivewave.platform.service.srvc;

public record OrdersResult() {}
