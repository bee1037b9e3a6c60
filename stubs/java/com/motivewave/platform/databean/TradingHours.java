// Stand-in for the host platform's trading hours of an instrument.
package com.motivewave.platform.databean;

public record TradingHours(int minutesInDay) {
  public int getMinutesInDay(boolean extended) { return minutesInDay; }
}
