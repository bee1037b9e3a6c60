/*
 * Holds one contract's exchange id, contract id, description and instrument type, all read from a
 * JSON object.
 */
package app.trading.session;

import com.motivewave.platform.common.Enums;

import org.json.JSONObject;

/* Contract info parsed from JSON */
class ContractInfo {
  String exchangeId;
  String contractId;
  String description;
  Enums.InstrumentType instrumentType;

  ContractInfo(JSONObject obj) {
    this.exchangeId = obj.str("exchangeID");
    this.contractId = obj.str("contractID");
    this.description = obj.str("description");
    // The raw contractType string is mapped to an instrument type by CtsDelegate.
    this.instrumentType = CtsDelegate.parseInstrumentType(obj.str("contractType"));
  }
}
