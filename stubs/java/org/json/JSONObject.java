// Stand-in for the JSON object class the project calls (with the host's helpers str, in and
// getObjList), over Gson.
package org.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

public class JSONObject {
  final JsonObject json;

  public JSONObject(String text) { this(parse(text)); }

  JSONObject(JsonObject json) { this.json = json; }

  private static JsonObject parse(String text) {
    try {
      return JsonParser.parseString(text).getAsJsonObject();
    } catch (RuntimeException e) {
      throw new JSONException("not a JSON object: " + e.getMessage());
    }
  }

  /**
   * A key holding JSON null counts as absent here, unlike org.json, where has is true for it.
   */
  public boolean has(String key) { return json.has(key) && !json.get(key).isJsonNull(); }

  /** The value as text, or null when absent. */
  public String str(String key) { return has(key) ? json.get(key).getAsString() : null; }

  public boolean in(String key, String... values) { return List.of(values).contains(str(key)); }

  /**
   * Numeric text throws here; org.json getters parse it.
   */
  private Number number(String key) {
    JsonElement e = json.get(key);
    if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JSONException("JSONObject[" + key + "] is not a number");
    return e.getAsNumber();
  }

  public int getInt(String key) { return number(key).intValue(); }
  public double getDouble(String key) { return number(key).doubleValue(); }
  public float getFloat(String key) { return number(key).floatValue(); }

  /** The objects of the array under key; empty when absent. */
  public List<JSONObject> getObjList(String key) { return has(key) ? new JSONArray(json.getAsJsonArray(key)).asObjList() : List.of(); }

  @Override
  public String toString() { return json.toString(); }
}
