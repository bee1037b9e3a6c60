// Stand-in for the host platform's tick factory.
package ticks;

public class TickFactory {
  public static Tick create(float price, float size, long time) { return new Tick(price, size, time); }
}
