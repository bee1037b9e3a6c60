// Stand-in for the broker's Java API: the group of markets listed under one key (a contract).
package com.t4login.api;

public record MarketPickerGroup(String key) {}
