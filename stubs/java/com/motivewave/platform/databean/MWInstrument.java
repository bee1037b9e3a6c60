// Stand-in for the host platform's instrument data: knows no trading hours, and days start at
// midnight in the exchange zone.
package com.motivewave.platform.databean;

import com.motivewave.common.Util;

import java.time.Instant;

public class MWInstrument {
  public static MWInstrument byKey(String key) { return new MWInstrument(); }

  public TradingHours getTradingHours() { return null; }

  public long getStartOfDayDefault(long time, boolean extended) {
    return Instant.ofEpochMilli(time).atZone(Util.exchangeTimeZone.toZoneId()).toLocalDate()
        .atStartOfDay(Util.exchangeTimeZone.toZoneId()).toInstant().toEpochMilli();
  }
}
