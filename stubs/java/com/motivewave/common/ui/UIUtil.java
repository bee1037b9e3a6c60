// Stand-in for the host platform's UI helpers: there is no window here, and the dialogs and the
// host example share one reader of standard input.
package com.motivewave.common.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UIUtil {
  /** Replaceable, so tests can answer the dialogs. */
  public static BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  /** One line of standard input, or null at its end. */
  public static synchronized String readLine() {
    try { return in.readLine(); } catch (IOException e) { return null; }
  }

  public static void runAndWait(Runnable r) { r.run(); }

  public static Object getMainWindow() { return null; }
}
