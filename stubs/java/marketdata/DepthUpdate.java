// Stand-in for the host platform's depth update: the levels of one instrument.
package marketdata;

import java.util.ArrayList;
import java.util.List;

public class DepthUpdate {
  public static class Level {
    public final boolean ask;
    public final int ticks;
    public final float price;
    public int volume, orders, impliedVolume;

    Level(boolean ask, int ticks, float price) {
      this.ask = ask;
      this.ticks = ticks;
      this.price = price;
    }

    public void setSizes(int volume, int orders, int impliedVolume) {
      this.volume = volume;
      this.orders = orders;
      this.impliedVolume = impliedVolume;
    }

    @Override
    public String toString() { return (ask ? "ask " : "bid ") + price + " x " + volume + " (" + orders + " orders)"; }
  }

  public final String key;
  public final List<Level> levels = new ArrayList<>();

  public DepthUpdate(String key) { this.key = key; }

  public Level addLevel(boolean ask, int ticks, float price) {
    Level level = new Level(ask, ticks, price);
    levels.add(level);
    return level;
  }

  @Override
  public String toString() { return "DepthUpdate[" + key + " " + levels + "]"; }
}
