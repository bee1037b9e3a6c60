// Stand-in for the broker's Java API: a tradable market and its tick size.
package com.t4login.api;

public record Market(String marketID, String description, double minPriceIncrement) {}
