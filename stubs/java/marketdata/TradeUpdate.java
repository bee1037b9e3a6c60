// Stand-in for the host platform's trade update.
package marketdata;

public record TradeUpdate(String key, long time, float price, int size, boolean atAsk) {}
