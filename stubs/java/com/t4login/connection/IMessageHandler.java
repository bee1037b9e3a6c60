// Stand-in for the broker's Java API: a receiver of the messages the host service hands on.
package com.t4login.connection;

import com.t4login.messages.Message;

public interface IMessageHandler {
  void onMessage(Message message);
}
