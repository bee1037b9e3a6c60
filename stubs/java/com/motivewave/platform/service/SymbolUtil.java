// Stand-in for the host platform's symbol helpers: the server stand-in's market refs are the symbols.
package com.motivewave.platform.service;

public class SymbolUtil {
  public static String toMarketRef(String symbol) { return symbol; }
}
