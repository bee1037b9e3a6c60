/*
 * Holds a market's exchange, contract and market ids, tick value and real decimal count, all read
 * from a JSON object.
 */
package app.trading.session;

import org.json.JSONObject;

/* Market info parsed from JSON */
class MarketInfo {
  String exchangeId;
  String contractId;
  String marketId;
  double tickValue;
  int realDecimals;
  double tickSize;

  MarketInfo(JSONObject obj) {
    this.exchangeId = obj.str("exchangeID");
    this.contractId = obj.str("contractID");
    this.marketId = obj.str("marketID");
    this.tickValue = obj.getDouble("tickValue");
    this.realDecimals = obj.getInt("realDecimals");
  }
}
