/*
 * Forwards authentication-token responses arriving on the connection into a blocking queue, where
 * another thread can take them. Every other message type is ignored.
 */
package app.trading.session;

import com.motivewave.common.Util;
import com.t4login.connection.IMessageHandler;
import com.t4login.messages.Message;
import com.t4login.messages.MessageType;
import com.t4login.messages.MsgAuthenticationTokenResponse;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

class AuthTokenMessageHandler implements IMessageHandler {
  final BlockingQueue queue;

  AuthTokenMessageHandler(TradingService t, BlockingQueue queue) {
    this.queue = queue;
    // The TradingService is only null-checked here and is not stored.
    Objects.requireNonNull(t);
  }

  @Override
  public void onMessage(Message message) {
    if (message.getMessageType().equals(MessageType.AuthenticationTokenResponse)) {
      try {
        // put waits if the queue has no room; if the thread is interrupted, the response is
        // dropped and only a log line remains.
        queue.put((MsgAuthenticationTokenResponse)message);
      } catch (InterruptedException e) {
        Util.log.severe("refreshAPITokenViaHost(), Failed to publish authentication response to the channel " +
            e.getMessage());
      }
    }
  }
}
