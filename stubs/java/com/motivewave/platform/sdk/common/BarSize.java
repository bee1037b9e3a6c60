// Stand-in for the host platform's bar size.
package com.motivewave.platform.sdk.common;

public record BarSize(int intervalMinutes) {
  public int getIntervalMinutes() { return intervalMinutes; }
}
