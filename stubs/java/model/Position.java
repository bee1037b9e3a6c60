// Stand-in for the host platform's position.
package model;

public class Position {
  private final String id, accountId, instrumentKey;
  private final int size;
  private final float averageOpenPrice, averageClosePrice;
  private double realizedPnl;
  private int workingBuys, workingSells;

  public Position(String id, String accountId, String instrumentKey, int size, float averageOpenPrice, float averageClosePrice) {
    this.id = id;
    this.accountId = accountId;
    this.instrumentKey = instrumentKey;
    this.size = size;
    this.averageOpenPrice = averageOpenPrice;
    this.averageClosePrice = averageClosePrice;
  }

  public String getId() { return id; }
  public String getAccountId() { return accountId; }
  public int getSize() { return size; }
  public void setRealizedPnl(double realizedPnl) { this.realizedPnl = realizedPnl; }
  public void setWorkingBuys(int workingBuys) { this.workingBuys = workingBuys; }
  public void setWorkingSells(int workingSells) { this.workingSells = workingSells; }

  @Override
  public String toString() {
    return "Position[" + id + " " + instrumentKey + " size=" + size + " open=" + averageOpenPrice + " close=" + averageClosePrice + " realized=" + realizedPnl + " working=" + workingBuys + "/" + workingSells + "]";
  }
}
