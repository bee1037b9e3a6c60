// Stand-in for the host platform's instrument: key SYMBOL.CTS, root symbol without month code and
// year, prices to ticks by tick size, expired once its expiration has passed.
package model;

import com.motivewave.platform.common.Enums.InstrumentType;

import java.util.Date;

public class Instrument {
  private final InstrumentType type;
  private final String symbol, description, currency, exchange;
  private final double tickSize;
  private double pointValue;
  private Double strike;
  private String marketId;
  private Date expiration;

  public Instrument(InstrumentType type, String symbol, String description, String currency, String exchange, double tickSize) {
    this.type = type;
    this.symbol = symbol;
    this.description = description;
    this.currency = currency;
    this.exchange = exchange;
    this.tickSize = tickSize;
  }

  public String getKey() { return symbol + ".CTS"; }
  public String getSymbol() { return symbol; }
  public String getRootSymbol() { return symbol.replaceFirst("[FGHJKMNQUVXZ]\\d{1,2}$", ""); }
  public void setPointValue(double pointValue) { this.pointValue = pointValue; }
  public void setMarketId(String marketId) { this.marketId = marketId; }
  public void setStrike(double strike) { this.strike = strike; }
  public Date getExpiration() { return expiration; }
  public void setExpiration(Date expiration) { this.expiration = expiration; }
  public long getExpirationTime() { return expiration == null ? 0 : expiration.getTime(); }
  public boolean isExpired() { return expiration != null && expiration.getTime() < System.currentTimeMillis(); }
  public int toTicks(float price) { return (int) Math.round(price / tickSize); }

  @Override
  public String toString() {
    return "Instrument[" + getKey() + " " + type + " " + description + " " + exchange + " " + currency + " tick=" + tickSize + " point=" + pointValue
        + (strike == null ? "" : " strike=" + strike) + " market=" + marketId + " expires=" + expiration + "]";
  }
}
