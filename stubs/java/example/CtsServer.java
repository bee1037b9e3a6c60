// Stand-in for the broker's trading servers: one MockWebServer serving the WebSocket at /v1 and the
// HTTP API, every answer computed from cts-data.json and the request.
package example;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.Timestamp;
import com.motivewave.platform.service.cts.proto.*;
import com.motivewave.platform.service.cts.proto.Enums.BidOffer;
import com.motivewave.platform.service.cts.proto.Enums.DepthBuffer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ServerSocketFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class CtsServer extends Dispatcher {
  final JsonObject data;
  final MockWebServer server = new MockWebServer();
  final Set<Socket> connections = ConcurrentHashMap.newKeySet();
  final Set<String> tokens = ConcurrentHashMap.newKeySet();

  public CtsServer() {
    data = new Gson().fromJson(new InputStreamReader(CtsServer.class.getResourceAsStream("/cts-data.json"), StandardCharsets.UTF_8), JsonObject.class);
    server.setDispatcher(this);
    // records each accepted connection, so that dropConnections can cut it
    server.setServerSocketFactory(new ServerSocketFactory() {
      @Override
      public ServerSocket createServerSocket() throws IOException {
        return new ServerSocket() {
          @Override
          public Socket accept() throws IOException {
            Socket s = super.accept();
            connections.add(s);
            return s;
          }
        };
      }

      // These port-taking forms throw UnsupportedOperationException, unlike the factory from
      // ServerSocketFactory.getDefault(), whose forms return a socket bound to the given port;
      // here only the unbound createServerSocket above yields a socket.
      @Override
      public ServerSocket createServerSocket(int port) { throw new UnsupportedOperationException(); }
      @Override
      public ServerSocket createServerSocket(int port, int backlog) { throw new UnsupportedOperationException(); }
      @Override
      public ServerSocket createServerSocket(int port, int backlog, InetAddress address) { throw new UnsupportedOperationException(); }
    });
  }

  public void start() throws IOException { server.start(); }
  public void close() { server.close(); }
  public String wsUrl() { return "ws://" + server.getHostName() + ":" + server.getPort() + "/v1"; }
  public String apiUrl() { return server.url("/").toString(); }

  /** Drops every open connection without a word, as a lost network does. */
  public void dropConnections() throws IOException {
    for (Socket s : connections) s.close();
  }

  List<JsonObject> rows(String table, Predicate<JsonObject> filter) {
    List<JsonObject> list = new ArrayList<>();
    for (JsonElement e : data.getAsJsonArray(table)) if (filter.test(e.getAsJsonObject())) list.add(e.getAsJsonObject());
    return list;
  }

  static String s(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsString() : ""; }
  static Predicate<JsonObject> is(String key, String value) { return o -> s(o, key).equals(value); }
  static Price price(String text) { return Price.newBuilder().setValue(new BigDecimal(text).toPlainString()).build(); }
  static Price price(JsonObject o, String key) { return price(s(o, key)); }
  static Instant instant(String text) { return Instant.parse(text.endsWith("Z") ? text : text + "Z"); }
  static Timestamp ts(Instant i) { return Timestamp.newBuilder().setSeconds(i.getEpochSecond()).setNanos(i.getNano()).build(); }
  static BidOffer side(String text) { return text.equals("Bid") ? BidOffer.BID_OFFER_BID : BidOffer.BID_OFFER_OFFER; }

  // ---- HTTP API ----

  @Override
  public MockResponse dispatch(RecordedRequest request) {
    HttpUrl url = HttpUrl.get("http://localhost" + request.getTarget().replaceAll("/{2,}", "/"));
    String path = url.encodedPath();
    if (path.equals("/v1")) return new MockResponse.Builder().webSocketUpgrade(new Session()).build();
    String auth = request.getHeaders().get("Authorization");
    if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) return new MockResponse.Builder().code(401).body("Unauthorized").build();
    Object body = switch (path) {
      case "/markets/contracts/search" -> array(rows("contracts", o -> s(o, "contractID").toUpperCase().startsWith(url.queryParameter("search").toUpperCase())));
      case "/markets" -> array(rows("markets", is("exchangeID", url.queryParameter("exchangeID")).and(is("contractID", url.queryParameter("contractID")))));
      case "/markets/marketdetailsbymarketref" -> first(rows("markets", is("exchangeID", url.queryParameter("exchangeID")).and(is("marketRef", url.queryParameter("marketRef")))));
      case "/markets/marketdetails" -> first(rows("markets", is("marketID", url.queryParameter("marketID"))));
      case "/chart/barchart" -> barChart(url);
      case "/chart/tradehistory" -> tradeHistory(url);
      default -> null;
    };
    return body == null ? new MockResponse.Builder().code(404).body("Not Found").build() : new MockResponse.Builder().body(body.toString()).build();
  }

  static JsonArray array(List<JsonObject> list) {
    JsonArray a = new JsonArray();
    list.forEach(a::add);
    return a;
  }

  static JsonObject first(List<JsonObject> list) { return list.isEmpty() ? null : list.get(0); }

  List<JsonObject> trades(String marketId, Instant from, Instant to) {
    return rows("trades", is("marketID", marketId).and(o -> !instant(s(o, "time")).isBefore(from) && instant(s(o, "time")).isBefore(to)));
  }

  /** Day or minute bars aggregated from the trades of the date range, with open interest and settlements by trade date. */
  JsonObject barChart(HttpUrl url) {
    String marketId = url.queryParameter("marketID");
    Instant from = LocalDate.parse(url.queryParameter("tradeDateStart")).atStartOfDay(ZoneOffset.UTC).toInstant();
    Instant to = LocalDate.parse(url.queryParameter("tradeDateEnd")).atStartOfDay(ZoneOffset.UTC).toInstant();
    ChronoUnit unit = "Day".equals(url.queryParameter("barinterval")) ? ChronoUnit.DAYS : ChronoUnit.MINUTES;
    Map<Instant, JsonObject> bars = new TreeMap<>();
    for (JsonObject t : trades(marketId, from, to)) {
      BigDecimal p = t.get("price").getAsBigDecimal();
      int size = t.get("size").getAsInt();
      String atBid = s(t, "aggressorSide").equals("Bid") ? "AtBid" : "AtOffer";
      JsonObject bar = bars.computeIfAbsent(instant(s(t, "time")).truncatedTo(unit), time -> {
        JsonObject b = new JsonObject();
        b.addProperty("time", time.toString().replace("Z", ""));
        b.addProperty("openPrice", p);
        b.addProperty("highPrice", p);
        b.addProperty("lowPrice", p);
        for (String k : List.of("volume", "trades", "volumeAtBid", "volumeAtOffer", "tradesAtBid", "tradesAtOffer")) b.addProperty(k, 0);
        return b;
      });
      bar.addProperty("highPrice", p.max(bar.get("highPrice").getAsBigDecimal()));
      bar.addProperty("lowPrice", p.min(bar.get("lowPrice").getAsBigDecimal()));
      bar.addProperty("closePrice", p);
      for (var k : Map.of("volume", size, "trades", 1, "volume" + atBid, size, "trades" + atBid, 1).entrySet()) {
        bar.addProperty(k.getKey(), bar.get(k.getKey()).getAsInt() + k.getValue());
      }
    }
    JsonObject result = new JsonObject();
    result.add("bars", array(new ArrayList<>(bars.values())));
    List<JsonObject> days = rows("dailyStats", is("marketID", marketId).and(o -> !instant(s(o, "tradeDate")).isBefore(from) && instant(s(o, "tradeDate")).isBefore(to)));
    result.add("openInterests", array(days));
    result.add("settlements", array(days));
    return result;
  }

  /** Trades in the range, their times with 7 fraction digits. */
  JsonObject tradeHistory(HttpUrl url) {
    JsonObject result = new JsonObject();
    result.add("trades", array(trades(url.queryParameter("marketID"), instant(url.queryParameter("start")), instant(url.queryParameter("end")))));
    return result;
  }

  // ---- WebSocket ----

  /** One connection: its login and what it asks for. */
  class Session extends WebSocketListener {
    JsonObject user;

    void send(WebSocket ws, Service.ServerMessage.Builder msg) { ws.send(ByteString.of(msg.build().toByteArray())); }

    @Override
    public void onClosing(WebSocket ws, int code, String reason) {
      ws.close(code, reason);
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
      Service.ClientMessage msg;
      try {
        msg = Service.ClientMessage.parseFrom(bytes.toByteArray());
      } catch (Exception e) {
        ws.close(1003, "Invalid frame");
        return;
      }
      if (msg.hasLoginRequest()) login(ws, msg.getLoginRequest());
      if (user == null) return;
      if (msg.hasHeartbeat()) send(ws, Service.ServerMessage.newBuilder().setHeartbeat(Heartbeat.newBuilder().setTimestamp(System.currentTimeMillis())));
      if (msg.hasAccountSubscribe() && msg.getAccountSubscribe().getSubscribe()) accounts(ws);
      if (msg.hasMarketDepthSubscribe() && msg.getMarketDepthSubscribe().getDepthBuffer() == DepthBuffer.DEPTH_BUFFER_SMART_TRADE) depth(ws, msg.getMarketDepthSubscribe().getMarketId());
      if (msg.hasMarketByOrderSubscribe() && msg.getMarketByOrderSubscribe().getSubscribe()) byOrder(ws, msg.getMarketByOrderSubscribe().getMarketId());
      if (msg.hasClosePositionRequest()) closePositions(ws, msg.getClosePositionRequest());
    }

    void login(WebSocket ws, LoginRequest req) {
      JsonObject u = first(rows("users", is("userName", req.getUserName())));
      String error = u == null || !s(u, "password").equals(req.getPassword()) ? "Invalid user name or password"
          : !req.getFirm().isEmpty() && !s(u, "firm").equals(req.getFirm()) ? "Invalid firm: " + req.getFirm()
          : u.has("passwordExpired") ? "Password expired" : null;
      LoginResponse.Builder resp = LoginResponse.newBuilder();
      if (error != null) {
        resp.setErrorMessage(error);
      } else {
        user = u;
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        resp.setAuthenticationToken(AuthenticationToken.newBuilder().setToken(token).setExpireTime(ts(Instant.now().plus(1, ChronoUnit.DAYS))));
        for (JsonObject a : userAccounts()) resp.addAccounts(LoginAccount.newBuilder().setAccountId(s(a, "accountID")).setDisplayName(s(a, "displayName")));
      }
      send(ws, Service.ServerMessage.newBuilder().setLoginResponse(resp));
    }

    List<JsonObject> userAccounts() {
      List<String> ids = new Gson().fromJson(user.get("accounts"), List.class);
      return rows("accounts", o -> ids.contains(s(o, "accountID")));
    }

    void accounts(WebSocket ws) {
      List<JsonObject> accounts = userAccounts();
      send(ws, Service.ServerMessage.newBuilder().setAccountCurrency(AccountCurrency.newBuilder().setCurrency(s(accounts.get(0), "currency"))));
      for (JsonObject a : accounts) {
        String id = s(a, "accountID");
        AccountSnapshot.Builder snap = AccountSnapshot.newBuilder().setAccountId(id).setBalance(s(a, "balance"));
        snap.addMessages(Account.AccountSnapshotMessage.newBuilder().setAccountDetails(AccountDetails.newBuilder().setAccountId(id).setStatus(s(a, "status"))));
        snap.addMessages(Account.AccountSnapshotMessage.newBuilder().setAccountUpdate(AccountUpdate.newBuilder().setAccountId(id)
            .setCurrency(s(a, "currency")).setBalance(s(a, "balance")).setRealizedPnl(a.get("realizedPnl").getAsDouble())
            .setUnrealizedPnl(a.get("unrealizedPnl").getAsDouble()).setMargin(a.get("margin").getAsDouble())));
        for (JsonObject p : rows("positions", is("accountID", id))) {
          snap.addMessages(Account.AccountSnapshotMessage.newBuilder().setAccountPosition(position(p)));
        }
        send(ws, Service.ServerMessage.newBuilder().setAccountSnapshot(snap));
      }
    }

    AccountPosition position(JsonObject p) {
      return AccountPosition.newBuilder().setAccountId(s(p, "accountID")).setMarketId(s(p, "marketID"))
          .setBuys(p.get("buys").getAsInt()).setSells(p.get("sells").getAsInt())
          .setAverageOpenPrice(price(p, "averageOpenPrice")).setAverageClosePrice(price(p, "averageClosePrice"))
          .setRealizedPnl(p.get("realizedPnl").getAsDouble())
          .setWorkingBuys(p.get("workingBuys").getAsInt()).setWorkingSells(p.get("workingSells").getAsInt()).build();
    }

    /** Snapshot of the last trading day (summary, statistics, top of book, last trade), then depth and details. */
    void depth(WebSocket ws, String marketId) {
      JsonObject market = first(rows("markets", is("marketID", marketId)));
      List<JsonObject> trades = rows("trades", is("marketID", marketId));
      if (market == null) return;
      MarketSnapshot.Builder snap = MarketSnapshot.newBuilder().setMarketId(marketId);
      MarketTopOfBook.Builder top = MarketTopOfBook.newBuilder().setMarketId(marketId);
      if (!trades.isEmpty()) {
        JsonObject last = trades.get(trades.size() - 1);
        LocalDate day = LocalDate.parse(s(last, "time").substring(0, 10));
        List<JsonObject> today = trades.stream().filter(t -> s(t, "time").startsWith(day.toString())).toList();
        BigDecimal high = today.stream().map(t -> t.get("price").getAsBigDecimal()).reduce(BigDecimal::max).get();
        BigDecimal low = today.stream().map(t -> t.get("price").getAsBigDecimal()).reduce(BigDecimal::min).get();
        snap.addMessages(Market.MarketSnapshotMessage.newBuilder().setPriceSummary(MarketPriceSummary.newBuilder().setMarketId(marketId)
            .setOpenPrice(price(today.get(0), "price")).setHighPrice(price(high.toPlainString())).setLowPrice(price(low.toPlainString()))));
        MarketStatistics.Builder stats = MarketStatistics.newBuilder().setMarketId(marketId).setVolume(today.stream().mapToInt(t -> t.get("size").getAsInt()).sum());
        for (JsonObject d : rows("dailyStats", is("marketID", marketId))) {
          stats.setSettlementPrice(price(d, "settlementPrice")).setSettlementTime(ts(instant(s(d, "tradeDate"))));
        }
        snap.addMessages(Market.MarketSnapshotMessage.newBuilder().setStatistics(stats));
        top.setLastTrade(LastTradeInfo.newBuilder().setTime(ts(instant(s(last, "time")))).setPrice(price(last, "price"))
            .setVolume(last.get("size").getAsInt()).setAggressor(side(s(last, "aggressorSide"))));
        snap.addMessages(Market.MarketSnapshotMessage.newBuilder().setLastTrade(MarketLastTrade.newBuilder().setMarketId(marketId)
            .setTime(top.getLastTrade().getTime()).setPrice(top.getLastTrade().getPrice()).setVolume(top.getLastTrade().getVolume()).setAggressor(top.getLastTrade().getAggressor())));
      }
      MarketDepth.Builder depth = MarketDepth.newBuilder().setMarketId(marketId);
      for (String side : List.of("Bid", "Offer")) {
        // price -> {volume, orders}, best price first
        TreeMap<BigDecimal, int[]> levels = new TreeMap<>(side.equals("Bid") ? Comparator.<BigDecimal>reverseOrder() : Comparator.<BigDecimal>naturalOrder());
        for (JsonObject o : rows("book", is("marketID", marketId).and(is("side", side)))) {
          int[] level = levels.computeIfAbsent(o.get("price").getAsBigDecimal(), k -> new int[2]);
          level[0] += o.get("volume").getAsInt();
          level[1]++;
        }
        levels.forEach((p, v) -> depth.addEntries(MarketDepthEntry.newBuilder().setPrice(price(p.toPlainString())).setSide(side(side)).setVolume(v[0]).setOrderCount(v[1])));
        if (!levels.isEmpty()) {
          DepthLevel best = DepthLevel.newBuilder().setPrice(price(levels.firstKey().toPlainString())).setVolume(levels.firstEntry().getValue()[0]).build();
          if (side.equals("Bid")) top.addBids(best); else top.addOffers(best);
        }
      }
      snap.addMessages(Market.MarketSnapshotMessage.newBuilder().setTopOfBook(top));
      send(ws, Service.ServerMessage.newBuilder().setMarketSnapshot(snap));
      send(ws, Service.ServerMessage.newBuilder().setMarketDepth(depth));
      MarketDetails.Builder details = MarketDetails.newBuilder().setMarketId(marketId);
      if (market.has("lastTradingDate")) details.setLastTradingDate(ts(instant(s(market, "lastTradingDate"))));
      send(ws, Service.ServerMessage.newBuilder().setMarketDetails(details));
    }

    void byOrder(WebSocket ws, String marketId) {
      Market.MarketByOrderUpdate.Builder upd = Market.MarketByOrderUpdate.newBuilder().setMarketId(marketId);
      for (JsonObject o : rows("book", is("marketID", marketId))) {
        upd.addUpdates(MarketByOrderEntry.newBuilder().setUpdateType(Market.MarketByOrderUpdate.UpdateType.UPDATE_TYPE_ADD)
            .setOrderId(s(o, "orderID")).setSide(side(s(o, "side"))).setPrice(price(o, "price")).setVolume(o.get("volume").getAsInt()).setPriority(o.get("priority").getAsLong()));
      }
      send(ws, Service.ServerMessage.newBuilder().setMarketByOrderUpdate(upd));
    }

    /** Flattens the account's open positions at their market's last price. */
    void closePositions(WebSocket ws, ClosePositionRequest req) {
      ClosePositionResponse.Builder resp = ClosePositionResponse.newBuilder().setTag(req.getTag());
      synchronized (data) {
        for (JsonObject p : rows("positions", is("accountID", req.getAccountId()))) {
          int buys = p.get("buys").getAsInt(), sells = p.get("sells").getAsInt(), net = buys - sells;
          List<JsonObject> trades = rows("trades", is("marketID", s(p, "marketID")));
          if (net == 0 || trades.isEmpty()) continue;
          BigDecimal last = trades.get(trades.size() - 1).get("price").getAsBigDecimal();
          double pointValue = first(rows("markets", is("marketID", s(p, "marketID")))).get("pointValue").getAsDouble();
          p.addProperty(net > 0 ? "sells" : "buys", net > 0 ? sells + net : buys - net);
          p.addProperty("realizedPnl", p.get("realizedPnl").getAsDouble() + last.subtract(new BigDecimal(s(p, "averageOpenPrice"))).doubleValue() * net * pointValue);
          p.addProperty("averageClosePrice", last.toPlainString());
          send(ws, Service.ServerMessage.newBuilder().setAccountPositionUpdate(position(p)));
          resp.setMarketId(s(p, "marketID")).setLabel((net > 0 ? "Sold " : "Bought ") + Math.abs(net) + " @ " + last.toPlainString()).setPrice(price(last.toPlainString()));
        }
      }
      send(ws, Service.ServerMessage.newBuilder().setClosePositionResponse(resp));
    }
  }
}
