// Stand-in for the broker's Java API: a message from the host service.
package com.t4login.messages;

public interface Message {
  MessageType getMessageType();
}
