// Stand-in for the broker's Java API: the kinds of message the host service sends.
package com.t4login.messages;

public enum MessageType { AuthenticationTokenResponse }
