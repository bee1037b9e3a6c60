// Stand-in for the host platform's service delegate base: the methods a delegate overrides, and
// the state and event hand-off the host gives it.
package com.motivewave.platform.service.srvc;

import com.motivewave.platform.common.Enums.InstrumentType;
import com.motivewave.platform.common.Enums.OptionType;
import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.service.ConnectionInfo;
import com.motivewave.platform.service.ServiceInstance;

import events.StatusEvent;

import model.Instrument;
import model.Order;
import model.Position;

import java.util.List;

public abstract class ServiceDelegate {
  public ServiceInstance service;
  protected ConnectionInfo connectionInfo;
  private volatile boolean active = true, connected;

  public void resetState() {}
  public boolean isActive() { return active; }
  public void shutdown() { active = false; }
  public boolean isConnected() { return connected; }
  public void setConnected(boolean connected) { this.connected = connected; }
  public long getServerTime() { return System.currentTimeMillis(); }
  public void runTask(Runnable task) { task.run(); }
  public Instrument getInstrument(String key) { return service.lookupInstrument(key); }

  public void fireEvents(Object... events) {
    for (Object event : events) {
      if (event instanceof StatusEvent s && "Disconnected".equals(s.status())) connected = false;
      service.fire(event);
    }
  }

  public void fireMarketData(Object update) { service.fire(update); }

  public abstract ConnectResult connect(ConnectionInfo settings, Object obj, boolean validateOnly);
  public abstract ConnectResult disconnect();
  public abstract void updateSubscriptions(List realtime, List deferred, List l2, List deferredl2, List time, List depth);
  public abstract void requestAccounts();
  public abstract void requestPositions();
  public abstract void onTimestamp(long ts);
  public abstract void refresh();
  public abstract SearchResult searchInstruments(String searchKey, String exchName, InstrumentType type, String currency, String destination);
  public abstract SearchResult searchOptions(String searchKey, InstrumentType type, String currency, OptionType optionType, Long expirationDate, Double strike, boolean searchAll);
  public abstract BarResult getBars(Instrument instrument, BarSize barSize, long start, long end, boolean daily);
  public abstract TickResult getTimeAndSales(Instrument instrument, long start, long end);
  public abstract OrdersResult submitOrders(List list);
  public abstract OrderResult submitOrder(Order order);
  public abstract ClosePositionResult closePosition(Position pos, float defaultProfit);
  public abstract OrderResult cancelOrder(Order order);
  public abstract OrderResult cancelOrders(String key, String assetClass);
}
