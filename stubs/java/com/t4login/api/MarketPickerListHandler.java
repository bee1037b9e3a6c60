// Stand-in for the broker's Java API: the receiver of market picker answers.
package com.t4login.api;

import java.util.List;

public interface MarketPickerListHandler {
  void onMarketGroupsComplete(String groupKey, String key, List list);
  void onMarketPickerListComplete(String groupKey, String key, MarketPickerGroup group, List list);
}
