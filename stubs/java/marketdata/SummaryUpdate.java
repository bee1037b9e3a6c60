// Stand-in for the host platform's summary update; fields left unset stay null.
package marketdata;

import java.util.Date;

public class SummaryUpdate {
  public final String key;
  public Float open, high, low, settlement;
  public Date settlementTime;
  public Integer volume;

  public SummaryUpdate(String key) { this.key = key; }

  public SummaryUpdate setOpen(float open) { this.open = open; return this; }
  public SummaryUpdate setHigh(float high) { this.high = high; return this; }
  public SummaryUpdate setLow(float low) { this.low = low; return this; }
  public void setSettlement(float settlement) { this.settlement = settlement; }
  public void setSettlementTime(Date settlementTime) { this.settlementTime = settlementTime; }
  public void setVolume(int volume) { this.volume = volume; }

  @Override
  public String toString() {
    return "SummaryUpdate[" + key + " open=" + open + " high=" + high + " low=" + low + " settlement=" + settlement + " at " + settlementTime + " volume=" + volume + "]";
  }
}
