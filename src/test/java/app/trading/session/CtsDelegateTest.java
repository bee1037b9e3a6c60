/*
 * Exercises CtsDelegate end to end against a CtsServer that is started once for the class and
 * wired in through HostExample.useServer. Before each test, a fresh delegate connects through a
 * ServiceInstance with custom login on the DEMO firm, and it disconnects after each test. Every
 * event the delegate fires lands in service.events. Because events may appear after the call that
 * caused them, tests find them with event(), which polls that list, rather than reading it
 * directly.
 */
package app.trading.session;

import static org.junit.jupiter.api.Assertions.*;

import com.motivewave.platform.common.BarFactory.Bar;
import com.motivewave.platform.common.Enums.InstrumentType;
import com.motivewave.platform.common.Enums.OrderStatus;
import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.service.ConnectionInfo;
import com.motivewave.platform.service.ServiceInstance;
import com.motivewave.platform.service.srvc.ClosePositionResult;
import com.motivewave.platform.service.srvc.ConnectResult;

import events.AccountsEvent;
import events.ExpirationEvent;
import events.PositionsEvent;
import events.StatusEvent;

import example.CtsServer;
import example.HostExample;

import marketdata.DepthUpdate;
import marketdata.OrderBookUpdate;
import marketdata.QuoteUpdate;
import marketdata.SummaryUpdate;
import marketdata.TradeUpdate;

import model.Account;
import model.Instrument;
import model.Order;
import model.Position;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ticks.Tick;

/** CtsDelegate against the server stand-in, joined as the host example joins them. */
class CtsDelegateTest {
  static CtsServer server;
  CtsDelegate delegate;
  ServiceInstance service;

  @BeforeAll
  static void startServer() throws Exception {
    server = new CtsServer();
    server.start();
    HostExample.useServer(server);
  }

  @AfterEach
  void disconnect() { service.disconnect(); }

  @AfterAll
  static void stopServer() { server.close(); }

  @BeforeEach
  void connect() {
    delegate = new CtsDelegate();
    service = new ServiceInstance("CTS", new CtsSettings(true, null), delegate);
    assertTrue(service.connect(new ConnectionInfo("Simulator", "trader", "secret", "DEMO"), false).isSuccess());
  }

  /** The first event of the type that matches, waiting up to 5 seconds for it. */
  <T> T event(Class<T> type, Predicate<T> match) throws InterruptedException {
    // Polls every 50 ms, 100 times, so about 5 s; matches are tried in the order fired, so the
    // predicate must single out the wanted event when several of its type exist.
    for (int i = 0; i < 100; i++) {
      // A Collections.synchronizedList must be locked by hand while iterated, or an add from
      // another thread can throw ConcurrentModificationException.
      synchronized (service.events) {
        for (Object e : service.events) if (type.isInstance(e) && match.test(type.cast(e))) return type.cast(e);
      }
      Thread.sleep(50);
    }
    // fail always throws, so nothing is ever returned here; its generic return type lets the call
    // stand as the return value.
    return fail("no " + type.getSimpleName());
  }

  Instrument searched(String symbol) {
    // The first hit, and an exception when there is none; searching through the service also
    // records each hit by key, so later lookups find it.
    return (Instrument) service.search(symbol, null).instruments().get(0);
  }

  @Test
  void connectValidatesAndReportsServerErrors() throws Exception {
    // With the wrong password, the result is unsuccessful and carries the server's message.
    assertEquals(new ConnectResult(false, "Invalid user name or password"), service.connect(new ConnectionInfo("Simulator", "trader", "wrong", "DEMO"), false));
    // The firm is checked even when only validating.
    assertEquals("Invalid firm: OTHER", service.connect(new ConnectionInfo("Simulator", "trader", "secret", "OTHER"), true).error());

    CtsDelegate other = new CtsDelegate();
    ServiceInstance validating = new ServiceInstance("CTS", new CtsSettings(true, null), other);
    // The service marks a delegate connected only for success without validateOnly, so this one
    // stays unconnected; its requestAccounts gives an empty account list.
    assertTrue(validating.connect(new ConnectionInfo("Simulator", "trader", "secret", "DEMO"), true).isSuccess());
    other.requestAccounts();
    // Read by index, not through event(), so the test expects the event in the list before
    // requestAccounts returns; the list had no earlier events.
    assertEquals(List.of(), ((AccountsEvent) validating.events.get(0)).accounts());
    assertFalse(other.isConnected());

    // without custom login the settings' login name is used
    ServiceInstance named = new ServiceInstance("CTS", new CtsSettings(false, "trader"), new CtsDelegate());
    // The typed user nobody and the empty firm would not pass on their own, so success shows they
    // were not the ones used.
    assertTrue(named.connect(new ConnectionInfo("Simulator", "nobody", "secret", ""), true).isSuccess());
  }

  @Test
  void droppedSocketReportsDisconnected() throws Exception {
    // Closing the server side must surface as a Disconnected StatusEvent. The delegate then
    // reports not connected, although the service never called disconnect.
    server.dropConnections();
    event(StatusEvent.class, s -> s.status().equals("Disconnected"));
    assertFalse(delegate.isConnected());
  }

  @Test
  void searchFiltersByTypeAndDropsExpired() {
    // Keys carry the .CTS suffix, and results come in H-then-M order.
    assertEquals(List.of("ESH99.CTS", "ESM99.CTS"), service.search("ES", null).instruments().stream().map(i -> ((Instrument) i).getKey()).toList());
    // A type the market lacks gives an empty list, not null.
    assertEquals(List.of(), service.search("ES", InstrumentType.INDEX).instruments());
    // Adding the type FUTURE and the longer text ESM leaves a single contract.
    assertEquals(List.of("ESM99.CTS"), service.search("ESM", InstrumentType.FUTURE).instruments().stream().map(i -> ((Instrument) i).getKey()).toList());
  }

  @Test
  void barsAggregateTradesWithOpenInterestAndSettlement() {
    Instrument es = searched("ESH99");
    long day1 = Instant.parse("2026-12-10T00:00:00Z").toEpochMilli(), day2 = Instant.parse("2026-12-11T00:00:00Z").toEpochMilli();
    // Start and end are the same instant, yet minute bars from 14:30 UTC that day come back, so
    // the range reaches past the end instant.
    List<Bar> minutes = delegate.getBars(es, new BarSize(1), day1, day1, false).bars();
    assertEquals(2, minutes.size());
    Bar first = minutes.get(0);
    assertEquals(Instant.parse("2026-12-10T14:30:00Z").toEpochMilli(), first.time());
    // Volume is a float and trades an int, so the list mixes 5f and 2; boxed Float and Integer
    // values never equal each other, so the types must match.
    assertEquals(List.of(6050.25f, 6051f, 6050.25f, 6051f, 5f, 2), List.of(first.open(), first.high(), first.low(), first.close(), first.volume(), first.trades()));

    List<Bar> days = delegate.getBars(es, new BarSize(1440), day1, day2, true).bars();
    assertEquals(2, days.size());
    // days start at midnight in the exchange zone
    assertEquals(Instant.parse("2026-12-11T06:00:00Z").toEpochMilli(), days.get(1).time());
    // The same type rule: open interest is an int, while settlement, volume and high are floats.
    assertEquals(List.of(21840, 6061f, 12f, 6063.25f), List.of(days.get(1).openInterest(), days.get(1).settlement(), days.get(1).volume(), days.get(1).high()));

    Instrument unknown = new Instrument(InstrumentType.FUTURE, "NQH99", "", "USD", "", 0.25);
    // An instrument no search returned, with a symbol that has no data, yields an empty list
    // rather than an error.
    assertEquals(List.of(), delegate.getBars(unknown, new BarSize(1), day1, day2, false).bars());
  }

  @Test
  void timeAndSalesKeepsMillisAndAggressor() {
    List<Tick> ticks = delegate.getTimeAndSales(searched("ESH99"), Instant.parse("2026-12-10T14:30:00Z").toEpochMilli(), Instant.parse("2026-12-10T14:31:30Z").toEpochMilli()).ticks();
    assertEquals(3, ticks.size());
    // The .123 survives, so tick times keep milliseconds instead of being cut to seconds.
    assertEquals(Instant.parse("2026-12-10T14:30:05.123Z").toEpochMilli(), ticks.get(0).time);
    // The first two trades are flagged at the ask and the third is not.
    assertEquals(List.of(true, true, false), ticks.stream().map(t -> t.atAsk).toList());
  }

  @Test
  void level1SubscriptionFiresQuotesTradesSummaryDepthAndExpiration() throws Exception {
    // an instrument without an expiration gets one from the market details
    Instrument es = new Instrument(InstrumentType.FUTURE, "ESH99", "", "USD", "CME_Eq", 0.25);
    // Only the first of the six lists is filled, and that alone brings quotes, a trade, both
    // summary kinds, depth and an expiration.
    delegate.updateSubscriptions(List.of(es), List.of(), List.of(), List.of(), List.of(), List.of());
    QuoteUpdate quote = event(QuoteUpdate.class, q -> true);
    assertEquals(List.of(6060.5f, 7, 6061f, 4, 6060.75f), List.of(quote.bid, quote.bidSize, quote.ask, quote.askSize, quote.last));
    assertFalse(event(TradeUpdate.class, t -> true).atAsk());
    // Two kinds of SummaryUpdate arrive: one sets open, high and low, the other settlement and
    // volume, so each is picked by the field it fills.
    SummaryUpdate summary = event(SummaryUpdate.class, s -> s.open != null);
    assertEquals(List.of(6062f, 6063.25f, 6060.75f), List.of(summary.open, summary.high, summary.low));
    SummaryUpdate stats = event(SummaryUpdate.class, s -> s.settlement != null);
    assertEquals(List.of(6061f, 12), List.of(stats.settlement, stats.volume));
    DepthUpdate depth = event(DepthUpdate.class, d -> true);
    assertEquals(4, depth.levels.size());
    // Level 0 is the bid: 24242 ticks at 0.25 is 6060.5, the quoted bid, and its volume 7 equals
    // the quoted bid size, spread over 2 orders.
    assertEquals(List.of(false, 24242, 7, 2), List.of(depth.levels.get(0).ask, depth.levels.get(0).ticks, depth.levels.get(0).volume, depth.levels.get(0).orders));
    assertEquals(Instant.parse("2099-03-20T00:00:00Z"), event(ExpirationEvent.class, e -> true).expiration().toInstant());

    // market details without a last trading date leave the expiration as it was
    Instrument ym = new Instrument(InstrumentType.FUTURE, "YMH99", "", "USD", "CBOT", 1);
    Date expiration = Date.from(Instant.parse("2099-03-19T00:00:00Z"));
    ym.setExpiration(expiration);
    // The list length before resubscribing, so the es quote from the first subscription, already
    // in the list, is not mistaken for a new one.
    int seen = service.events.size();
    delegate.updateSubscriptions(List.of(ym, es), List.of(), List.of(), List.of(), List.of(), List.of());
    // A fresh es quote marks this round as handled, and only then is ym's expiration checked.
    event(QuoteUpdate.class, q -> q.key.equals(es.getKey()) && service.events.indexOf(q) >= seen);
    assertEquals(expiration, ym.getExpiration());
  }

  @Test
  void level2SubscriptionFiresOrderBookEntries() throws Exception {
    delegate.updateSubscriptions(List.of(), List.of(), List.of(searched("ESH99")), List.of(), List.of(), List.of());
    OrderBookUpdate book = event(OrderBookUpdate.class, b -> true);
    // Bids and offers share one list; priority is compared as 203L because a long never equals a
    // boxed int.
    assertEquals(6, book.entries.size());
    assertEquals(List.of("O3", true, 6061.25f, 8, 203L), List.of(book.entries.get(5).orderId(), book.entries.get(5).offer(), book.entries.get(5).price(), book.entries.get(5).volume(), book.entries.get(5).priority()));
  }

  @Test
  void accountsCarryTheSnapshotValues() throws Exception {
    // Waits for an accounts event whose first account is ACC-2 with a balance set before asking
    // for the full list.
    event(AccountsEvent.class, e -> ((Account) e.accounts().get(0)).getBalance() != null && ((Account) e.accounts().get(0)).getId().equals("ACC-2"));
    delegate.requestAccounts();
    // Only the event whose full() is true lists every account, so events without that flag are
    // passed over.
    AccountsEvent all = event(AccountsEvent.class, AccountsEvent::full);
    Account acc1 = (Account) all.accounts().get(0);
    // The balance compares equal to the text 100000.00, so it comes back as a string with two
    // decimals.
    assertEquals(List.of("ACC-1", "100000.00", "Active", "USD"), List.of(acc1.getId(), acc1.getBalance(), acc1.getStatus(), acc1.getCurrency()));
    // Margin is only visible through toString, so it is checked as a substring.
    assertTrue(acc1.toString().contains("margin=13200.0"));
  }

  @Test
  void positionsAndClosePosition() throws Exception {
    event(AccountsEvent.class, e -> ((Account) e.accounts().get(0)).getId().equals("ACC-2"));
    // Gives the data that follows the accounts time to arrive; no event marks that moment.
    Thread.sleep(200);
    delegate.requestPositions();
    List<Position> positions = event(PositionsEvent.class, PositionsEvent::full).positions();
    Position open = positions.stream().filter(p -> p.getAccountId().equals("ACC-2")).findFirst().orElseThrow();
    // The id joins the account and market id with a colon; size -1 is one contract short, which is
    // why the close below buys 1.
    assertEquals(List.of("ACC-2:XCME_Eq ES (M99)", -1), List.of(open.getId(), open.getSize()));

    // The label prints the price with two decimals, while the price field prints 6101.5.
    assertEquals("ClosePositionResult[positionId=ACC-2:XCME_Eq ES (M99), price=6101.5, symbol=ESM99, label=Bought 1 @ 6101.50]", delegate.closePosition(open, 0f).toString());
    // the position update came before the response; it fired and replaced the open position
    Position flat = (Position) event(PositionsEvent.class, p -> !p.full() && ((Position) p.positions().get(0)).getSize() == 0).positions().get(0);
    assertEquals("Position[ACC-2:XCME_Eq ES (M99) ESM99.CTS size=0 open=6105.0 close=6101.5 realized=175.0 working=0/2]", flat.toString());
    delegate.requestPositions();
    // Taken as the last event right after requestPositions returns, so that event must be in the
    // list by then; the flat ACC-2 position is still listed.
    List<Position> after = ((PositionsEvent) service.events.get(service.events.size() - 1)).positions();
    assertEquals(List.of("ACC-1:XCME_Eq ES (H99)", "ACC-2:XCME_Eq ES (M99)"), after.stream().map(Position::getId).toList());
    // nothing left open: the response names no market
    assertNull(delegate.closePosition(open, 0f).symbol());
    // no reply within 30 s: nothing closed
    delegate.disconnect();
    // With no connection, no reply comes, so this call waits out the full 30 s timeout. The result
    // then holds only the position id, and the test takes that long.
    assertEquals(new ClosePositionResult(open.getId()), delegate.closePosition(open, 0f));
  }

  @Test
  void cancelOrderLocally() {
    // Neither order was submitted in this test, yet both come back with status CANCELED.
    for (String id : List.of("A:T1", "A:S1")) assertEquals(OrderStatus.CANCELED, delegate.cancelOrder(new Order(id, "ESH99.CTS")).order().getStatus());
    // The error names the full instrument key that was not found.
    assertEquals("Instrument Not Found: NQH99.CTS", delegate.submitOrder(new Order("1", "NQH99.CTS")).error());
  }

  @Test
  void marketAndContractInfoReadFromJson() {
    MarketInfo info = new MarketInfo(new JSONObject("{\"exchangeID\":\"X\",\"contractID\":\"C\",\"marketID\":\"M\",\"tickValue\":12.5,\"realDecimals\":2}"));
    assertEquals(List.of("X", "C", "M", 12.5, 2), List.of(info.exchangeId, info.contractId, info.marketId, info.tickValue, info.realDecimals));
    // Without the id fields, construction throws JSONException; realDecimals alone is not enough.
    assertThrows(JSONException.class, () -> new MarketInfo(new JSONObject("{\"realDecimals\":2}")));
    assertThrows(JSONException.class, () -> new MarketInfo(new JSONObject("{\"tickValue\":1,\"realDecimals\":\"two\"}")));

    // The contract type FXStock maps to CASH.
    assertEquals(InstrumentType.CASH, new ContractInfo(new JSONObject("{\"contractType\":\"FXStock\"}")).instrumentType);
    // Put and binary option names both map to OPTION, and an unrecognised name such as Spread
    // gives UNKNOWN rather than an exception.
    assertEquals(List.of(InstrumentType.FUTURE, InstrumentType.OPTION, InstrumentType.OPTION, InstrumentType.SYNTHETIC, InstrumentType.UNKNOWN),
        List.of("Future", "OptionPut", "BinaryOption", "Synthetic", "Spread").stream().map(CtsDelegate::parseInstrumentType).toList());
  }
}
