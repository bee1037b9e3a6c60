/*
 * Receives binary frames tagged with a websocket instance number. Status, exception and connection
 * callbacks default to doing nothing.
 */
package app.trading.session;

interface MessageCallback
{
  public void onBinary(int wsInstanceNo, byte[] bytes);

  default void onStatus(int wsInstanceNo, String status) {}
  
  default void onException(Throwable ex) {}
  
  default void onConnectionChanged(boolean connected) {}
}
