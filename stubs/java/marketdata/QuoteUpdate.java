// Stand-in for the host platform's quote update; fields left unset stay null.
package marketdata;

public class QuoteUpdate {
  public final String key;
  public Float bid, ask, last;
  public Integer bidSize, askSize, lastSize;
  public Long time;

  public QuoteUpdate(String key) { this.key = key; }

  public void setBid(float bid) { this.bid = bid; }
  public void setBidSize(int bidSize) { this.bidSize = bidSize; }
  public void setAsk(float ask) { this.ask = ask; }
  public void setAskSize(int askSize) { this.askSize = askSize; }
  public void setLast(float last) { this.last = last; }
  public void setLastSize(int lastSize) { this.lastSize = lastSize; }
  public void setTime(long time) { this.time = time; }

  @Override
  public String toString() {
    return "QuoteUpdate[" + key + " bid=" + bid + " x " + bidSize + " ask=" + ask + " x " + askSize + " last=" + last + " x " + lastSize + " time=" + time + "]";
  }
}
