// Stand-in for the host platform's close position result.
package com.motivewave.platform.service.srvc;

public record ClosePositionResult(String positionId, double price, String symbol, String label) {
  public ClosePositionResult(String positionId) { this(positionId, 0, null, null); }
}
