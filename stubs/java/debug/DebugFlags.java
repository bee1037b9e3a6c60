// Stand-in for the host platform's debug switch: on with -Ddebug=true.
package debug;

public class DebugFlags {
  public static boolean isEnabled() { return Boolean.getBoolean("debug"); }
}
