// Stand-in for the host platform's account.
package model;

public class Account {
  private final String id;
  private String displayName, currency, balance, status;
  private double realizedPnl, unrealizedPnl, margin;

  public Account(String id) { this.id = id; }

  public String getId() { return id; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getCurrency() { return currency; }
  public void setCurrency(String currency) { this.currency = currency; }
  public String getBalance() { return balance; }
  public void setBalance(String balance) { this.balance = balance; }
  public String getStatus() { return status; }
  public void setStatus(String status) { this.status = status; }
  public void setRealizedPnl(double realizedPnl) { this.realizedPnl = realizedPnl; }
  public void setUnrealizedPnl(double unrealizedPnl) { this.unrealizedPnl = unrealizedPnl; }
  public void setMargin(double margin) { this.margin = margin; }

  @Override
  public String toString() {
    return "Account[" + id + " " + displayName + " " + status + " " + currency + " balance=" + balance + " realized=" + realizedPnl + " unrealized=" + unrealizedPnl + " margin=" + margin + "]";
  }
}
