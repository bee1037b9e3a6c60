// Stand-in for the JSON array class the project calls, over Gson.
package org.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {
  private final JsonArray json;

  public JSONArray(String text) {
    try {
      json = JsonParser.parseString(text).getAsJsonArray();
    } catch (RuntimeException e) {
      throw new JSONException("not a JSON array: " + e.getMessage());
    }
  }

  JSONArray(JsonArray json) { this.json = json; }

  public List<JSONObject> asObjList() {
    List<JSONObject> list = new ArrayList<>();
    for (JsonElement e : json) list.add(new JSONObject(e.getAsJsonObject()));
    return list;
  }
}
