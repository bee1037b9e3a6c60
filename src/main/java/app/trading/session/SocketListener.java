/*
 * Bridges OkHttp websocket events to a CtsDelegate. Binary frames are parsed as protobuf
 * ServerMessages and handed on; failures and closes become disconnect notices while the delegate
 * is active.
 */
package app.trading.session;

import com.motivewave.platform.service.cts.proto.Service;

import debug.DebugFlags;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

class SocketListener extends WebSocketListener {
  final CtsDelegate delegate;

  SocketListener(CtsDelegate d) {
    this.delegate = d;
  }

  /** Notified when a web socket has been closed due to an error */
  @Override
  public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    // Once the delegate is inactive, socket failures raise no disconnect notice.
    if(!this.delegate.isActive()) return;
    if(DebugFlags.isEnabled()) t.printStackTrace();
    // On failure, the delegate disconnects before notifying; onClosed below only notifies.
    this.delegate.disconnect();
    this.delegate.notifyDisconnected();
  }

  @Override
  public void onMessage(WebSocket webSocket, ByteString bytes) {
    try {
      // A frame that fails to parse, or an exception thrown by the delegate's onMessage, is
      // printed and dropped.
      Service.ServerMessage msg = CtsDelegate.SERVER_MESSAGE_PARSER.parseFrom(bytes.asByteBuffer());
      this.delegate.onMessage(msg);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClosed(WebSocket webSocket, int code, String reason) {
    System.err.println("onClosed() " + code + " " + reason);
    if(!this.delegate.isActive()) return;
    this.delegate.notifyDisconnected();
  }
}
