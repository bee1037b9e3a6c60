// Stand-in for the host platform's utility class: only the members this project calls.
package com.motivewave.common;

import java.util.Collection;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Logger;

public class Util {
  public static final Logger log = Logger.getLogger("host");
  public static final Logger logger = log;
  public static final TimeZone defaultTimeZone = TimeZone.getDefault();
  public static final TimeZone exchangeTimeZone = TimeZone.getTimeZone("America/Chicago");
  public static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

  public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
  public static boolean isEmpty(Collection c) { return c == null || c.isEmpty(); }
  public static boolean isBlank(String s) { return s == null || s.isBlank(); }
  public static boolean isEqual(Object a, Object b) { return Objects.equals(a, b); }
  public static boolean isEqualIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

  public static boolean isIn(Object value, Object... values) {
    for (Object v : values) if (Objects.equals(value, v)) return true;
    return false;
  }

  public static void sleep(long ms) {
    try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  public static void logStackTrace() { log.fine(() -> "stack: " + new Throwable().getStackTrace()[1]); }

  public static String formatTime(long ms) { return java.time.Instant.ofEpochMilli(ms).toString(); }

  /** Truncates to the start of the minute. */
  public static long truncateTime(long ms) { return ms - Math.floorMod(ms, 60000L); }

  public static int toInt(Integer i) { return i == null ? 0 : i; }
  public static float toFloat(Float f) { return f == null ? 0f : f; }
  public static float parseFloat(String s) { return Float.parseFloat(s); }
}
