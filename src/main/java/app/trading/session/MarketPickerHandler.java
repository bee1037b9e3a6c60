/*
 * Collects market-picker lists as they complete, and ignores group-completion events.
 */
package app.trading.session;

import com.t4login.api.MarketPickerGroup;
import com.t4login.api.MarketPickerListHandler;

import java.util.List;
import java.util.Objects;

class MarketPickerHandler implements MarketPickerListHandler {
  final TradingService owner;

  MarketPickerHandler(TradingService t) {
    this.owner = Objects.requireNonNull(t);
  }

  @Override
  public void onMarketGroupsComplete(String groupKey, String key, List list) {
  }

  @Override
  public void onMarketPickerListComplete(String groupKey, String key, MarketPickerGroup group, List list) {
    // The put and notifyAll share marketPickerLock, so a waiter that checks the map under that
    // lock sees the update. A repeated key replaces the earlier list.
    synchronized(owner.marketPickerLock) {
      owner.marketPickerLists.put(key, list);
      owner.marketPickerLock.notifyAll();
    }
  }
}
