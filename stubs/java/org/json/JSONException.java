// Stand-in for org.json's exception, over Gson.
package org.json;

public class JSONException extends RuntimeException {
  public JSONException(String message) { super(message); }
}
