// Stand-in for the host platform: starts the server stand-in, points the service URLs at it,
// creates the service object, CtsSettings and CtsDelegate, then runs one command a line from
// standard input, printing each result and every event the delegate fires.
package example;

import app.trading.session.BookManager;
import app.trading.session.CtsDelegate;
import app.trading.session.CtsSettings;
import app.trading.session.TradingService;

import com.motivewave.common.ui.UIUtil;
import com.motivewave.platform.common.Enums.InstrumentType;
import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.service.ConnectionInfo;
import com.motivewave.platform.service.Credentials;
import com.motivewave.platform.service.ServiceInstance;
import com.t4login.api.Market;

import book.BookSideSink;

import events.PositionsEvent;

import model.Instrument;
import model.Order;
import model.Position;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Stream;

public class HostExample {
  /** Points the four service URLs at the server stand-in. */
  public static void useServer(CtsServer server) {
    for (String type : List.of("sim", "live")) {
      System.setProperty("cts." + type + "WsUrl", server.wsUrl());
      System.setProperty("cts." + type + "ApiUrl", server.apiUrl());
    }
  }

  /** A date (yyyy-MM-dd, start of the day in UTC) or an ISO date-time in UTC. */
  static long time(String text) {
    return text.length() == 10 ? LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        : CtsServer.instant(text).toEpochMilli();
  }

  public static void main(String[] args) throws Exception {
    CtsServer server = new CtsServer();
    server.start();
    useServer(server);
    CtsDelegate delegate = new CtsDelegate();
    ServiceInstance service = new ServiceInstance("CTS", new CtsSettings(true, null), delegate);
    TradingService trading = null;  // the broker API session of the last login
    List<Market> markets = List.of();  // the markets the last picker listed
    System.out.println("ready: server stand-in at " + server.apiUrl() + "; type a command (quit ends)");
    for (String line; (line = UIUtil.readLine()) != null; ) {
      String[] a = line.trim().split("\\s+");
      String rest = line.trim().substring(a[0].length()).trim();
      List<Instrument> inst = a.length > 1 ? Stream.ofNullable(service.lookupInstrument(a[1] + ".CTS")).toList() : List.of();
      List none = List.of();
      try {
        switch (a[0]) {
          case "connect", "validate" -> System.out.println(service.connect(new ConnectionInfo("Simulator", a[1], a[2], a.length > 3 ? a[3] : ""), a[0].equals("validate")));
          case "search" -> service.search(a[1], a.length > 2 ? InstrumentType.valueOf(a[2]) : null).instruments().forEach(System.out::println);
          case "bars" -> System.out.println(delegate.getBars(inst.get(0), new BarSize(Integer.parseInt(a[2])), time(a[3]), time(a[4]), a[2].equals("1440")));
          case "ticks" -> System.out.println(delegate.getTimeAndSales(inst.get(0), time(a[2]), time(a[3])));
          case "subscribe" -> delegate.updateSubscriptions(inst, none, none, none, none, none);
          case "depth" -> delegate.updateSubscriptions(none, none, inst, none, none, none);
          case "unsubscribe" -> delegate.updateSubscriptions(none, inst, none, inst, none, none);
          case "accounts" -> delegate.requestAccounts();
          case "positions" -> delegate.requestPositions();
          case "close" -> {
            Position pos = null;  // the latest one fired, full list or single update
            for (Object e : service.events) if (e instanceof PositionsEvent p) for (Position x : (List<Position>) p.positions()) if (x.getId().equals(rest)) pos = x;
            System.out.println(pos == null ? "unknown position (run positions first): " + rest : delegate.closePosition(pos, 0f));
          }
          case "order" -> System.out.println(delegate.submitOrder(new Order("ORD-" + System.currentTimeMillis(), a[1] + ".CTS")));
          case "cancel" -> System.out.println(delegate.cancelOrder(new Order(a[1], null)));
          case "disconnect" -> System.out.println(service.disconnect());
          case "login" -> {
            trading = new TradingService(service, new Credentials(a[1], a[2]));
            System.out.println("loggedIn " + trading.login() + ", loginError " + trading.loginError);
          }
          case "token", "picker", "book", "logout" -> {
            if (trading == null) System.out.println("login first");
            else switch (a[0]) {
              case "token" -> System.out.println("token " + trading.refreshAPITokenViaHost());
              case "picker" -> {
                markets = trading.getMarketPickerList(a[1]);
                System.out.println(markets);
              }
              case "book" -> {
                Market m = markets.stream().filter(x -> x.marketID().equals(rest)).findFirst().orElse(null);
                BookSideSink sink = new BookSideSink();
                if (m != null) new BookManager().loadSnapshot(TradingService.hostService.getMBOSnapshot(m), sink);
                System.out.println(m == null ? "unknown market (run picker first): " + rest : "bids " + sink.bids + "\noffers " + sink.offers);
              }
              default -> {
                trading.disconnect();
                System.out.println("loggedIn " + trading.loggedIn);
              }
            }
          }
          case "quit" -> {
            service.shutdown();
            server.close();
            System.exit(0);
          }
          default -> System.out.println("unknown command: " + a[0]);
        }
      } catch (IndexOutOfBoundsException e) {
        System.out.println("missing argument, or an instrument not found by search: " + line);
      }
    }
    System.exit(0);
  }
}
