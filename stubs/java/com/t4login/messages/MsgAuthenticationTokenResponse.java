// Stand-in for the broker's Java API: the answer to a token request; the token is null when no
// user is signed in.
package com.t4login.messages;

public class MsgAuthenticationTokenResponse implements Message {
  private final String token;

  public MsgAuthenticationTokenResponse(String token) { this.token = token; }

  public String getToken() { return token; }
  @Override public MessageType getMessageType() { return MessageType.AuthenticationTokenResponse; }
}
