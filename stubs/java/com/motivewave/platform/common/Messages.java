// Stand-in for the host platform's message texts, read from messages.properties.
package com.motivewave.platform.common;

import java.util.ResourceBundle;

public class Messages {
  public static String get(String key) { return ResourceBundle.getBundle("messages").getString(key); }
}
