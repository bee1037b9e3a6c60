// Stand-in for the host platform's tick.
package ticks;

public class Tick {
  public final float price, size;
  public final long time;
  public boolean atAsk;

  Tick(float price, float size, long time) {
    this.price = price;
    this.size = size;
    this.time = time;
  }

  public void setAtAsk(boolean atAsk) { this.atAsk = atAsk; }

  @Override
  public String toString() { return "Tick[" + java.time.Instant.ofEpochMilli(time) + " " + price + " x " + size + (atAsk ? " at ask" : " at bid") + "]"; }
}
