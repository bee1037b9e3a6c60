// Stand-in for the host platform's bar factory: a bar holds the values it is given.
package com.motivewave.platform.common;

import com.motivewave.platform.sdk.common.BarSize;

public class BarFactory {
  public record Bar(BarSize size, long time, float high, float low, float open, float close, float volume,
      int openInterest, int trades, float vwap, float settlement, float volumeAtBid, float volumeAtOffer,
      int tradesAtBid, int tradesAtOffer) {}

  public static Bar create(BarSize size, long time, float high, float low, float open, float close, float volume,
      int openInterest, int trades, float vwap, float settlement, float volumeAtBid, float volumeAtOffer,
      int tradesAtBid, int tradesAtOffer) {
    return new Bar(size, time, high, low, open, close, volume, openInterest, trades, vwap, settlement,
        volumeAtBid, volumeAtOffer, tradesAtBid, tradesAtOffer);
  }
}
