/*
 * Connects a trading service to a remote broker through two channels: a WebSocket that carries
 * protobuf ClientMessage and ServerMessage values, and a REST API authorised with the session
 * token, which serves market lookups, bars and trade history. connect opens the socket and sends a
 * LoginRequest, then blocks on loginFuture until onMessage completes it. After that it stores the
 * token, starts the self-rescheduling heartbeat and subscribes to all account updates. onMessage
 * resolves each market ID to an Instrument through findInstrument, then turns depth, order-book,
 * quote, trade, account, position and expiration messages into fired events or market-data
 * updates. resetState cancels outstanding futures and clears session data, but the contract,
 * market and instrument lookup caches are kept across reconnects.
 */
package app.trading.session;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.Timestamp;
import com.motivewave.common.MWException;
import com.motivewave.common.TaskScheduler;
import com.motivewave.common.Util;
import com.motivewave.common.util.HttpResult;
import com.motivewave.common.util.HttpUtil;
import com.motivewave.common.util.PendingRequest;
import com.motivewave.common.util.ValueHolder;
import com.motivewave.platform.common.BarFactory;
import com.motivewave.platform.common.Enums.InstrumentType;
import com.motivewave.platform.common.Enums.OptionType;
import com.motivewave.platform.common.Enums.OrderStatus;
import com.motivewave.platform.databean.MWInstrument;
import com.motivewave.platform.databean.OrderDirectory;
import com.motivewave.platform.databean.TradingHours;
import com.motivewave.platform.sdk.common.BarSize;
import com.motivewave.platform.service.ConnectionInfo;
import com.motivewave.platform.service.ServiceState;
import com.motivewave.platform.service.SymbolUtil;
import com.motivewave.platform.service.cts.proto.Account.AccountSnapshotMessage;
import com.motivewave.platform.service.cts.proto.AccountCurrency;
import com.motivewave.platform.service.cts.proto.AccountDetails;
import com.motivewave.platform.service.cts.proto.AccountPosition;
import com.motivewave.platform.service.cts.proto.AccountSnapshot;
import com.motivewave.platform.service.cts.proto.AccountSubscribe;
import com.motivewave.platform.service.cts.proto.AccountUpdate;
import com.motivewave.platform.service.cts.proto.AuthenticationToken;
import com.motivewave.platform.service.cts.proto.ClosePositionRequest;
import com.motivewave.platform.service.cts.proto.ClosePositionResponse;
import com.motivewave.platform.service.cts.proto.DepthLevel;
import com.motivewave.platform.service.cts.proto.Enums.AccountSubscribeType;
import com.motivewave.platform.service.cts.proto.Enums.BidOffer;
import com.motivewave.platform.service.cts.proto.Enums.DepthBuffer;
import com.motivewave.platform.service.cts.proto.Enums.DepthLevels;
import com.motivewave.platform.service.cts.proto.Enums.PriceFormat;
import com.motivewave.platform.service.cts.proto.Heartbeat;
import com.motivewave.platform.service.cts.proto.LastTradeInfo;
import com.motivewave.platform.service.cts.proto.LoginAccount;
import com.motivewave.platform.service.cts.proto.LoginRequest;
import com.motivewave.platform.service.cts.proto.LoginResponse;
import com.motivewave.platform.service.cts.proto.Market;
import com.motivewave.platform.service.cts.proto.MarketByOrderEntry;
import com.motivewave.platform.service.cts.proto.MarketByOrderSubscribe;
import com.motivewave.platform.service.cts.proto.MarketDepth;
import com.motivewave.platform.service.cts.proto.MarketDepthEntry;
import com.motivewave.platform.service.cts.proto.MarketDepthSubscribe;
import com.motivewave.platform.service.cts.proto.MarketDetails;
import com.motivewave.platform.service.cts.proto.MarketLastTrade;
import com.motivewave.platform.service.cts.proto.MarketPriceSummary;
import com.motivewave.platform.service.cts.proto.MarketSnapshot;
import com.motivewave.platform.service.cts.proto.MarketStatistics;
import com.motivewave.platform.service.cts.proto.MarketTopOfBook;
import com.motivewave.platform.service.cts.proto.Price;
import com.motivewave.platform.service.cts.proto.Service;
import com.motivewave.platform.service.srvc.BarResult;
import com.motivewave.platform.service.srvc.ClosePositionResult;
import com.motivewave.platform.service.srvc.ConnectResult;
import com.motivewave.platform.service.srvc.OrderResult;
import com.motivewave.platform.service.srvc.OrdersResult;
import com.motivewave.platform.service.srvc.SearchResult;
import com.motivewave.platform.service.srvc.ServiceDelegate;
import com.motivewave.platform.service.srvc.TickResult;

import events.AccountsEvent;
import events.ExpirationEvent;
import events.InstrumentEvent;
import events.PositionsEvent;
import events.StatusEvent;

import marketdata.DepthUpdate;
import marketdata.OrderBookEntry;
import marketdata.OrderBookUpdate;
import marketdata.QuoteUpdate;
import marketdata.SummaryUpdate;
import marketdata.TradeUpdate;

import model.Account;
import model.Instrument;
import model.Order;
import model.Position;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

import ticks.Tick;
import ticks.TickFactory;

/**
 * Service delegate whose shared state sits in synchronized collections, because connect, the
 * heartbeat timer and incoming socket messages can touch it from different threads.
 */
public class CtsDelegate extends ServiceDelegate {
  /**
   * Each endpoint can be overridden with a system property; connect and apiBaseUrl choose the
   * simulator variant when the connection's server type equals "Simulator", ignoring case.
   */
  private static final String LIVE_WS_URL = System.getProperty("cts.liveWsUrl", "wss://wss.t4login.com/v1");
  private static final String SIM_WS_URL = System.getProperty("cts.simWsUrl", "wss://wss-sim.t4login.com/v1");

  private static final String LIVE_API_URL = System.getProperty("cts.liveApiUrl", "https://api.t4login.com/");
  private static final String SIM_API_URL = System.getProperty("cts.simApiUrl", "https://api-sim.t4login.com/");
  /**
   * APP_NAME and APP_ID are sent in every LoginRequest built by connect.
   */
  final static String APP_NAME = "TradeClient";
  final static String APP_ID = "YOUR-APP-ID";

  /**
   * Protobuf parsers hold no per-message state, so one static instance can be shared by every
   * delegate.
   */
  final static Parser<Service.ServerMessage> SERVER_MESSAGE_PARSER = Service.ServerMessage.parser();

  // sends the message as a length-prefixed (big endian) frame
  static void sendFrame(WebSocket ws, GeneratedMessageLite msg) {
    if (ws == null) return;

    byte[] payload = msg.toByteArray();
    // The buffer holds a four-byte big-endian length followed by the payload, so a 10-byte message
    // becomes 14 bytes: 00 00 00 0A and then the ten payload bytes.
    ByteBuffer buffer = ByteBuffer.allocate(payload.length + 4).order(ByteOrder.BIG_ENDIAN).putInt(payload.length).put(payload);
    // A send failure is only logged and printed here, so the caller is never told that the frame
    // was lost.
    try {
      ws.send(ByteString.of(buffer.array(), 0, payload.length + 4));
    } catch (Exception e) {
      Util.logger.warning("RWSDelegate::sendMsg() error sending message: " + msg.getClass().getName() + " " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Makes at most four attempts: three inside the loop, each followed by a 2-second pause on
   * failure, then a last one whose exception goes to the caller. connect catches that exception
   * and turns it into a failed ConnectResult.
   */
  static WebSocket connectWebSocket(String url, CtsDelegate delegate) {
    for (int i = 0; i < 3; i++) {
      // OkHttp's newWebSocket returns at once and reports handshake failures to its listener. The
      // retries therefore only cover exceptions thrown while the client and request are being
      // built.
      try {
        return openWebSocket(url, delegate);
      } catch (Exception e) {
        Util.logger.warning("CTSDelegate::connectWebSocket() error: " + e.getMessage() + " trying again in 2 seconds");
        Util.sleep(2000);
      }
    }
    return openWebSocket(url, delegate);
  }

  static WebSocket openWebSocket(String url, CtsDelegate delegate) {
    // A new OkHttpClient is built for every attempt, with a 10-second connect timeout.
    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
    Request request = new Request.Builder().url(url).build();
    return client.newWebSocket(request, new SocketListener(delegate));
  }

  /**
   * The only socket sendMessage writes to. connect replaces it, and disconnect sets it to null,
   * after which outgoing messages are dropped with a warning.
   */
  private WebSocket socket;
  /**
   * Filled from the login response's account list and cleared by resetState. findAccount scans it
   * linearly by ID.
   */
  private List<Account> accounts = Collections.synchronizedList(new ArrayList<>());
  /**
   * Replaced entry by entry in handleUpdate(AccountPosition), keyed by the "account:market" ID, so
   * each account and market pair has at most one Position here.
   */
  private List<Position> positions = Collections.synchronizedList(new ArrayList<>());
  /**
   * Read by cancelOrder and findOrder; cleared by resetState.
   */
  private Map<String, Order> ordersById = Collections.synchronizedMap(new HashMap<>());
  private Map marketsByKey = Collections.synchronizedMap(new HashMap<>());
  private Map contractsById = Collections.synchronizedMap(new HashMap<>());
  /**
   * removePositionTag searches this map under an order's ID, then its reference ID, then its
   * position tag.
   */
  private Map<String, StringPair> positionsByTag = Collections.synchronizedMap(new HashMap<>());
  private Map pendingOrders = Collections.synchronizedMap(new HashMap<>());
  private Map pendingRequests = Collections.synchronizedMap(new HashMap<>());
  private List orderUpdates = Collections.synchronizedList(new ArrayList<>());
  /**
   * Replaced in connect after resetState has cancelled the previous one. onMessage completes it
   * with the first LoginResponse that arrives.
   */
  private CompletableFuture<LoginResponse> loginFuture = new CompletableFuture<>();
  private CompletableFuture accountFuture = new CompletableFuture<>();
  private CompletableFuture instrumentFuture = new CompletableFuture<>();
  private CompletableFuture orderFuture = new CompletableFuture<>();
  private CompletableFuture cancelFuture = new CompletableFuture<>();
  private CompletableFuture modifyFuture = new CompletableFuture<>();
  private CompletableFuture heartbeatFuture = new CompletableFuture<>();
  /**
   * createOrderFuture stores one future under two keys here, the order's reference ID and its
   * order ID.
   */
  private Map<String, CompletableFuture> orderFuturesByTag = Collections.synchronizedMap(new HashMap<>());
  private Map tradeFutures = Collections.synchronizedMap(new HashMap<>());
  private PendingRequest marketDataRequests = new PendingRequest();
  /**
   * Close-position futures keyed by position tag. closePosition adds an entry and onMessage
   * removes and completes it when the matching ClosePositionResponse arrives.
   */
  private Map<String, CompletableFuture> tagFutures = Collections.synchronizedMap(new HashMap<>());
  private PendingRequest depthRequests = new PendingRequest();
  private PendingRequest historyRequests = new PendingRequest();
  private PendingRequest barRequests = new PendingRequest();
  private PendingRequest timeSalesRequests = new PendingRequest();
  /**
   * resetState cancels the values of these four caches: contractCache, quoteCache and depthCache
   * as PendingRequest objects, and historyCache as CompletableFuture objects. It then clears all
   * four maps.
   */
  private Map contractCache = Collections.synchronizedMap(new HashMap<>());
  private Map quoteCache = Collections.synchronizedMap(new HashMap<>());
  private Map depthCache = Collections.synchronizedMap(new HashMap<>());
  private Map historyCache = Collections.synchronizedMap(new HashMap<>());
  /**
   * Holds the next scheduled heartbeat so resetState can cancel it; each heartbeat run replaces
   * it.
   */
  private ScheduledFuture heartbeatTask;
  private Runnable heartbeatRunnable;
  private int heartbeatIntervalSec = 15;
  /**
   * lastClientHeartbeat is -1 until the first heartbeat is sent after a reset, and the delay
   * warning is skipped while it is not positive. lastServerHeartbeat is the raw timestamp from the
   * last server Heartbeat.
   */
  private long lastServerHeartbeat = 0, lastClientHeartbeat = -1, reserved1 = 0, lastSnapshotTime = 0;
  /**
   * SimpleDateFormat keeps mutable parse state, which is why parseTime and parseInstrument lock on
   * the format object before using it.
   */
  private DateFormat compactDateFormat;
  private DateFormat slashDateTimeFormat;
  private DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  private DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private DateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
  /**
   * Set only after a successful login. apiRequest reads its token, so REST calls need a completed
   * connect.
   */
  private AuthenticationToken session;
  /**
   * Maps a contract ID to its exchange ID. contractExchange fills it and resetState does not clear
   * it.
   */
  private Map<String, String> contractExchanges = Collections.synchronizedMap(new HashMap<>());
  /**
   * MarketInfo by instrument key; loadMarketInfo fills it.
   */
  private Map<String, MarketInfo> marketInfoCache = Collections.synchronizedMap(new HashMap<>());
  /**
   * Instrument by market ID, filled by both loadMarketInfo and findInstrument. It lets incoming
   * messages resolve without a REST call.
   */
  private Map<String, Instrument> instrumentCache = Collections.synchronizedMap(new HashMap<>());

  public CtsDelegate() {
    // The compact date format uses the default zone and the slash format uses the exchange zone,
    // with a 12-hour "hh" field; the three ISO formats are all read and written in UTC.
    compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    compactDateFormat.setTimeZone(Util.defaultTimeZone);

    slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
    slashDateTimeFormat.setTimeZone(Util.exchangeTimeZone);

    isoDateTimeFormat.setTimeZone(Util.utcTimeZone);
    isoDateFormat.setTimeZone(Util.utcTimeZone);
    isoMillisFormat.setTimeZone(Util.utcTimeZone);

    // The heartbeat reschedules itself at the end of each run. Once isConnected() reports false, a
    // run returns before rescheduling, which ends the chain.
    heartbeatRunnable = () -> {
      if (!isConnected()) return;
      // Warns when the last heartbeat sent is more than 5000 ms later than the last server stamp.
      // For example, a send at 100000 against a server stamp of 94000 gives a gap of 6000, so it
      // warns.
      if (lastClientHeartbeat > 0 && (lastClientHeartbeat - lastServerHeartbeat) > 5000) {
        Util.logger.warning("CTSDelegate::sendHeartBeat() heart beat delayed: " + (lastServerHeartbeat <= 0 ? "Not Received" : (System.currentTimeMillis() - lastServerHeartbeat + "ms")) + " connection dead?");
      }
      sendMessage(Service.ClientMessage.newBuilder().setHeartbeat(Heartbeat.newBuilder().build()).build());
      lastClientHeartbeat = System.currentTimeMillis();
      // The next run is due one second before the interval ends: (15 - 1) * 1000 = 14000 ms with
      // the default interval.
      heartbeatTask = TaskScheduler.schedule(heartbeatRunnable, (heartbeatIntervalSec - 1) * 1000);
    };
  }

  /**
   * Returns the cached MarketInfo for the instrument key. Otherwise it finds the exchange, then
   * fetches market details by exchange and market ref. Failures return null without caching, so
   * the next call tries again.
   */
  private MarketInfo loadMarketInfo(Instrument inst) {
    // The lock on marketInfoCache is held across both REST calls, so concurrent lookups for any
    // instrument wait for each other.
    synchronized (marketInfoCache) {
      MarketInfo info = marketInfoCache.get(inst.getKey());
      if (info != null) return info;
      String exchange = contractExchange(inst);
      if (Util.isBlank(exchange)) {
        System.err.println("exchange not found! " + inst.getKey());
        return null;
      }
      try {
        String ref = SymbolUtil.toMarketRef(inst.getSymbol());
        HttpResult resp = apiRequest(apiBaseUrl(), "markets/marketdetailsbymarketref", Map.of("Accept", "application/json"), Map.of("exchangeID", exchange, "marketRef", ref));
        if (resp.isSuccess()) {
          System.err.println(resp.getContent());
          info = new MarketInfo(new JSONObject(resp.getContent()));
          marketInfoCache.put(inst.getKey(), info);
          // Also seeds instrumentCache under the market ID, so later server messages for this
          // market resolve to this same Instrument without a REST call.
          instrumentCache.put(info.marketId, inst);
        } else {
          Util.logger.warning("CTSDelegate::getMarket() market not found for: " + exchange + " " + ref);
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      return info;
    }
  }

  /**
   * Resolves a server market ID to an Instrument. It checks the cache first, then the service's
   * own lookup using a ref derived from the ID, then the market-details REST call. It returns null
   * when all three fail.
   */
  private Instrument findInstrument(String marketId) {
    // The lock is held across the REST call, so incoming messages for other unknown markets wait
    // until this lookup finishes.
    synchronized (instrumentCache) {
      Instrument inst = instrumentCache.get(marketId);
      if (inst != null) return inst;
      try {
        //convert the MarketId to the marketRef
        String marketRef = marketId;
        // For an ID of the form "EXCH ES (H5)", temp becomes "ES (H5)" and then "ES", and the text
        // inside the parentheses is appended, giving the ref "ESH5".
        if (marketId.indexOf(' ') > 0 && marketId.indexOf('(') > 0 && marketId.indexOf(')') > 0) {
          String temp = marketId.substring(marketId.indexOf(' ') + 1);
          temp = temp.substring(0, temp.indexOf(' '));
          int start = marketId.indexOf('(');
          int end = marketId.indexOf(')');
          marketRef = temp + marketId.substring(start + 1, end);

          // try the locally known instrument first
          inst = service.lookupInstrument(marketRef + ".CTS");
          if (inst != null) {
            instrumentCache.put(marketId, inst);
            return inst;
          }
        }
        // not known locally, load the market details
        HttpResult resp = apiRequest(apiBaseUrl(), "markets/marketdetails", Map.of("Accept", "application/json"), Map.of("marketID", marketId));
        if (resp.isSuccess()) {
          inst = parseInstrument(new JSONObject(resp.getContent()));
          instrumentCache.put(marketId, inst);
          // Listeners are told about an instrument first loaded from the server. A failed lookup
          // caches nothing, so the next message for that market tries again.
          fireEvents(new InstrumentEvent(inst));
        } else {
          Util.logger.warning("CTSDelegate::getInstrument() market not found for: " + marketId);
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      return inst;
    }
  }

  /**
   * Builds an Instrument from a market JSON object, or returns null when marketID is blank. The
   * currency is always "USD". Expiration and strike are set only when the JSON provides them.
   */
  private Instrument parseInstrument(JSONObject json) {
    String marketId = json.str("marketID");
    if (Util.isBlank(marketId)) return null;

    String marketRef = marketId;
    if (marketId.indexOf(' ') > 0 && marketId.indexOf('(') > 0 && marketId.indexOf(')') > 0) {
      String temp = marketId.substring(marketId.indexOf(' ') + 1);
      temp = temp.substring(0, temp.indexOf(' '));
      int start = marketId.indexOf('(');
      int end = marketId.indexOf(')');
      marketRef = temp + marketId.substring(start + 1, end);
    }
    // The JSON marketRef is used only when the market ID did not have the "word word (code)"
    // shape, which leaves marketRef equal to the ID.
    if (Util.isEqual(marketRef, marketId) && json.has("marketRef")) {
      marketRef = json.str("marketRef");
    }
    Instrument inst = new Instrument(parseInstrumentType(json.str("contractType")), marketRef, json.str("description"), "USD", json.str("exchangeID"), json.getDouble("minPriceIncrement"));
    inst.setPointValue(json.getDouble("pointValue"));
    inst.setMarketId(json.str("marketID"));
    if (json.has("lastTradingDate")) {
      synchronized (isoDateTimeFormat) {
        try {
          // lastTradingDate is read as UTC in seconds precision. If it cannot be parsed, the stack
          // trace is printed and the instrument gets no expiration.
          inst.setExpiration(isoDateTimeFormat.parse(json.str("lastTradingDate")));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // A strike of 0.0 is treated as absent.
    if (json.has("strikePrice") && json.getDouble("strikePrice") != 0.0) {
      inst.setStrike(json.getDouble("strikePrice"));
    }
    return inst;
  }

  /**
   * Finds the exchange ID for an instrument's root symbol. On a miss it searches contracts by that
   * root and records the exchange of every Future contract returned. It then looks up the root
   * symbol again, so a result needs a contractID equal to the root symbol.
   */
  private String contractExchange(Instrument inst) {
    synchronized (contractExchanges) {
      String exchID = contractExchanges.get(inst.getRootSymbol());
      if (exchID != null) return exchID;
      try {
        HttpResult resp = apiRequest(apiBaseUrl(), "markets/contracts/search", Map.of("Accept", "application/json"), Map.of("search", inst.getRootSymbol()));
        if (resp.isSuccess()) {
          //get the contract for this market
          System.err.println(resp.getContent());
          for (JSONObject json : (List<JSONObject>) new JSONArray(resp.getContent()).asObjList()) {
            if (json.in("contractType", "Future")) {
              // The first exchange seen for a contract ID wins; later duplicates in the same or
              // later searches are skipped.
              if (contractExchanges.containsKey(json.str("contractID"))) continue;
              contractExchanges.put(json.str("contractID"), json.str("exchangeID"));
            }
          }
        } else {
          Util.logger.warning("CTSDelegate::loadContracts() contracts not found for: " + inst.getRootSymbol());
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      return contractExchanges.get(inst.getRootSymbol());
    }
  }

  @Override
  public void resetState() {
    super.resetState();
    try {
      cancelFutures(loginFuture, accountFuture, instrumentFuture, orderFuture, cancelFuture, modifyFuture, heartbeatFuture);
      for (CompletableFuture future : orderFuturesByTag.values()) cancelFutures(future);
      for (CompletableFuture future : (Collection<CompletableFuture>) tradeFutures.values()) cancelFutures(future);
      for (PendingRequest reqs : (Collection<PendingRequest>) contractCache.values()) cancelRequests(reqs);
      for (PendingRequest reqs : (Collection<PendingRequest>) quoteCache.values()) cancelRequests(reqs);
      for (PendingRequest reqs : (Collection<PendingRequest>) depthCache.values()) cancelRequests(reqs);
      for (CompletableFuture future : (Collection<CompletableFuture>) historyCache.values()) cancelFutures(future);
      cancelRequests(marketDataRequests, depthRequests, historyRequests, barRequests, timeSalesRequests);
      session = null;
      accounts.clear();
      positions.clear();
      ordersById.clear();
      contractsById.clear();
      orderUpdates.clear();
      orderFuturesByTag.clear();
      tradeFutures.clear();
      contractCache.clear();
      quoteCache.clear();
      depthCache.clear();
      historyCache.clear();
      pendingOrders.clear();
      lastSnapshotTime = 0;
      // cancel(false) lets a heartbeat already running finish. Setting lastClientHeartbeat back to
      // -1 suppresses the delay warning until the next heartbeat is sent.
      if (heartbeatTask != null) heartbeatTask.cancel(false);
      lastClientHeartbeat = -1;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Skips a null array, null entries and futures that are already done, and cancels the rest.
   */
  void cancelFutures(CompletableFuture... futures) {
    if (futures == null) return;
    for (CompletableFuture future : futures) {
      if (future != null && !future.isDone()) future.cancel(true);
    }
  }

  void closeSockets(WebSocket... sockets) {
    for (WebSocket ws : sockets) {
      // Status 1000 is the WebSocket normal-closure code; null sockets are skipped.
      if (ws != null) ws.close(1000, null);
    }
  }

  /**
   * Epoch milliseconds of the text in the given format, or 0 when it does not parse.
   */
  long parseTime(String text, DateFormat format) {
    // Locking on the format serializes callers that share it. Callers treat the 0 returned on
    // failure as "no time", for example getTimeAndSales drops that trade.
    synchronized (format) {
      try {
        return format.parse(text).getTime();
      } catch (Exception e) {
        return 0;
      }
    }
  }

  /**
   * Cancels the future behind each unfinished PendingRequest; null arrays and entries are skipped.
   */
  void cancelRequests(PendingRequest... requests) {
    if (requests == null) return;
    for (PendingRequest req : requests) {
      if (req != null && !req.isDone()) req.getFuture().cancel(true);
    }
  }

  @Override
  public ConnectResult connect(ConnectionInfo settings, Object obj, boolean validateOnly) {
    // The simulator socket is chosen when the server type equals "Simulator", ignoring case.
    // apiBaseUrl later applies the same test to the stored connectionInfo.
    boolean simulator = Util.isEqualIgnoreCase(settings.getServerType(), "Simulator");
    CtsSettings ctsSettings = (CtsSettings) service.getSettings();
    // Unless custom login is enabled, the user name from the service settings replaces the one in
    // the connection settings before login.
    if (!ctsSettings.isCustomLogin()) {
      settings.setUserName(ctsSettings.getLoginName());
    }
    String ep = simulator ? SIM_WS_URL : LIVE_WS_URL;
    Util.logger.info("CTSDelegate::connect() connecting to: " + ep);
    try {
      // The old socket is closed and state reset before a new loginFuture is created. resetState
      // cancels loginFuture, so creating it earlier would leave connect waiting on a cancelled
      // future.
      closeSockets(socket);
      resetState();
      loginFuture = new CompletableFuture<>();
      socket = connectWebSocket(ep, this);
      LoginRequest.Builder login = LoginRequest.newBuilder().setAppId(APP_ID).setAppName(APP_NAME).setUserName(settings.getUserName())
          .setPassword(settings.getPassword()).setPriceFormat(PriceFormat.PRICE_FORMAT_REAL).setFirm(settings.getFirm());
      sendMessage(Service.ClientMessage.newBuilder().setLoginRequest(login).build());
      // Waits up to 60 s for onMessage to complete the login. A timeout throws a TimeoutException
      // without a message, which the catch below reports as "Timeout".
      LoginResponse lr = loginFuture.get(60000, TimeUnit.MILLISECONDS);
      // In validate-only mode the socket is closed whatever the outcome, and the session,
      // heartbeat and accounts are never set up.
      if (validateOnly) closeSockets(socket);
      if (!Util.isBlank(lr.getErrorMessage())) return new ConnectResult(false, lr.getErrorMessage());
      if (validateOnly) return new ConnectResult();

      this.connectionInfo = settings;
      this.session = lr.getAuthenticationToken();
      System.err.println("expires: " + Util.formatTime(this.session.getExpireTime().getSeconds() * 1000));
      // The first heartbeat fires 14000 ms after login with the default 15-second interval.
      heartbeatTask = TaskScheduler.schedule(heartbeatRunnable, (heartbeatIntervalSec - 1) * 1000);
      // Accounts start in USD until an AccountCurrency or AccountUpdate message changes them.
      for (LoginAccount loginAccount : lr.getAccountsList()) {
        Account account = new Account(loginAccount.getAccountId());
        account.setDisplayName(loginAccount.getDisplayName());
        account.setCurrency("USD");
        accounts.add(account);
      }
      // The all-updates subscription makes the server send the account, position and snapshot
      // messages that onMessage routes to the handleUpdate overloads.
      AccountSubscribe msg = AccountSubscribe.newBuilder().setSubscribe(true).setSubscribeType(AccountSubscribeType.ACCOUNT_SUBSCRIBE_TYPE_ALL_UPDATES).build();
      sendMessage(Service.ClientMessage.newBuilder().setAccountSubscribe(msg).build());
    } catch (Exception e) {
      e.printStackTrace();
      return new ConnectResult(Util.isBlank(e.getMessage()) ? "Timeout" : e.getMessage());
    }
    return new ConnectResult();
  }

  @Override
  public ConnectResult disconnect() {
    // After this the socket is null, so sendMessage drops messages with a warning until connect
    // runs again.
    closeSockets(socket);
    socket = null;
    return new ConnectResult();
  }

  final void notifyDisconnected() {
    // Fires the "Disconnected" status only while isConnected() still reports true.
    if (!isConnected()) return;
    fireEvents(new StatusEvent("Disconnected"));
  }

  @Override
  public void updateSubscriptions(List realtime, List deferred, List l2, List deferredl2, List time, List depth) {
    for (Instrument inst : (List<Instrument>) realtime) {
      // loadMarketInfo may make two REST calls for an instrument it has not seen, so the first
      // subscription for a market can block on HTTP.
      MarketInfo info = loadMarketInfo(inst);
      if (info == null) {
        System.err.println("L1 market not found: " + inst.getKey());
        continue;
      }
      MarketDepthSubscribe req = MarketDepthSubscribe.newBuilder().setExchangeId(info.exchangeId).setContractId(info.contractId).setMarketId(info.marketId).setDepthLevels(DepthLevels.DEPTH_LEVELS_BEST_ONLY).setDepthBuffer(DepthBuffer.DEPTH_BUFFER_SMART_TRADE).build();
      sendMessage(Service.ClientMessage.newBuilder().setMarketDepthSubscribe(req).build());
    }

    for (Instrument inst : (List<Instrument>) deferred) {
      MarketInfo info = loadMarketInfo(inst);
      if (info == null) continue;
      MarketDepthSubscribe req = MarketDepthSubscribe.newBuilder().setExchangeId(info.exchangeId).setContractId(info.contractId).setMarketId(info.marketId).setDepthLevels(DepthLevels.DEPTH_LEVELS_BEST_ONLY).setDepthBuffer(DepthBuffer.DEPTH_BUFFER_NO_SUBSCRIPTION).build();
      sendMessage(Service.ClientMessage.newBuilder().setMarketDepthSubscribe(req).build());
    }

    for (Instrument inst : (List<Instrument>) l2) {
      MarketInfo info = loadMarketInfo(inst);
      if (info == null) {
        System.err.println("L2 market not found: " + inst.getKey());
        continue;
      }
      MarketByOrderSubscribe req = MarketByOrderSubscribe.newBuilder().setExchangeId(info.exchangeId).setContractId(info.contractId).setMarketId(info.marketId).setSubscribe(true).build();
      sendMessage(Service.ClientMessage.newBuilder().setMarketByOrderSubscribe(req).build());
    }

    for (Instrument inst : (List<Instrument>) deferredl2) {
      MarketInfo info = loadMarketInfo(inst);
      if (info == null) continue;
      MarketByOrderSubscribe req = MarketByOrderSubscribe.newBuilder().setExchangeId(info.exchangeId).setContractId(info.contractId).setMarketId(info.marketId).setSubscribe(false).build();
      sendMessage(Service.ClientMessage.newBuilder().setMarketByOrderSubscribe(req).build());
    }
  }

  @Override
  public void requestAccounts() {
    // A copy is sent so listeners see a stable list even while later messages change the original.
    fireEvents(new AccountsEvent(new ArrayList<>(accounts), true));
  }

  @Override
  public void requestPositions() {
    fireEvents(new PositionsEvent(new ArrayList<>(positions), true));
  }

  /**
   * A null from awaitFuture, caused by cancellation, timeout or failure, becomes an empty list, so
   * callers never get null.
   */
  public static List awaitRequestList(PendingRequest req) {
    List result = (List) awaitFuture(req.getFuture());
    return result == null ? new ArrayList<>() : result;
  }

  /**
   * Waits up to 30 s. Cancellation returns null without logging; any other failure, including a
   * timeout, is logged and also returns null, so callers cannot tell the cases apart.
   */
  public static Object awaitFuture(CompletableFuture future) {
    try {
      return future.get(30, TimeUnit.SECONDS);
    } catch (Exception e) {
      if (e instanceof CancellationException) return null;
      Util.logger.warning("RWSDelegate::await() error: " + e.getClass().getName());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Waits on the futures one after another, up to 30 s each. A cancelled future makes the whole
   * call return null. Any other failure skips that future, so the result can be shorter than the
   * input and its positions need not match.
   */
  public static List awaitAll(List futures) {
    List result = new ArrayList();
    for (CompletableFuture future : (List<CompletableFuture>) futures) {
      try {
        result.add(future.get(30, TimeUnit.SECONDS));
      } catch (Exception e) {
        if (e instanceof CancellationException) return null;
        Util.logger.warning("RWSDelegate::await() error: " + e.getClass().getName());
        Util.logStackTrace();
        if (!(e instanceof TimeoutException)) e.printStackTrace();
      }
    }
    return result;
  }

  @Override
  public void onTimestamp(long ts) {
  }

  @Override
  public void refresh() {

  }

  /**
   * Turns every element of the contract-search response into a ContractInfo. A failed request
   * gives an empty list, and an exception part-way through returns the items built so far.
   */
  List searchContracts(String key) {
    List result = new ArrayList<>();
    try {
      HttpResult resp = apiRequest(apiBaseUrl(), "markets/contracts/search", Map.of("Accept", "application/json"), Map.of("search", key));
      if (resp.isSuccess()) {
        System.err.println(resp.getContent());
        for (JSONObject json : (List<JSONObject>) new JSONArray(resp.getContent()).asObjList()) {
          result.add(new ContractInfo(json));
        }
      } else {
        Util.logger.warning("CTSDelegate::searchContracts() contracts not found for: " + key + " " + resp.getStatus());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  @Override
  public SearchResult searchInstruments(String searchKey, String exchName, InstrumentType type, String currency, String destination) {
    List contracts = new ArrayList<>();
    List allContracts = searchContracts(searchKey.length() <= 2 ? searchKey : searchKey.substring(0, 2));
    List result = new ArrayList();
    for (Object obj : allContracts) {
      ContractInfo ci = (ContractInfo) obj;
      // An explicit type must match exactly. With no type, only FUTURE, STOCK and CASH contracts
      // pass.
      if ((type != null && type != ci.instrumentType) || (type == null && !Util.isIn(ci.instrumentType, InstrumentType.FUTURE, InstrumentType.STOCK, InstrumentType.CASH)))
        continue;
      contracts.add(ci);
      // At most five contracts are expanded, because each one costs a separate markets request.
      if (contracts.size() >= 5) break;
    }
    for (ContractInfo ci : (ArrayList<ContractInfo>) contracts) {
      try {
        HttpResult resp = apiRequest(apiBaseUrl(), "markets", Map.of("Accept", "application/json"), Map.of("exchangeID", ci.exchangeId, "contractID", ci.contractId, "strategyType", "None"));
        if (!resp.isSuccess()) {
          Util.logger.warning("CTSDelegate::searchContracts() search error searching markets: " + ci.contractId + " " + resp.getStatus());
          continue;
        }
        System.err.println(resp.getContent());

        for (JSONObject json : (List<JSONObject>) new JSONArray(resp.getContent()).asObjList()) {
          Instrument inst = parseInstrument(json);
          // Markets whose JSON cannot be parsed into an instrument, whose symbol does not match
          // the full key, or which have already expired are dropped.
          if (inst == null || !inst.getSymbol().startsWith(searchKey) || inst.isExpired()) continue;
          result.add(inst);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return new SearchResult(result);
  }

  @Override
  public SearchResult searchOptions(String searchKey, InstrumentType type, String currency, OptionType optionType, Long expirationDate, Double strike, boolean searchAll) {
    return new SearchResult();
  }

  /**
   * connectionInfo is assigned only after a successful login, so this is meaningful only once
   * connected.
   */
  private String apiBaseUrl() {
    return Util.isEqualIgnoreCase(connectionInfo.getServerType(), "Simulator") ? SIM_API_URL : LIVE_API_URL;
  }

  @Override
  public BarResult getBars(Instrument instrument, BarSize barSize, long start, long end, boolean daily) {
    // An end beyond server time is moved to Util.truncateTime(now) plus 300000 ms (five minutes).
    long now = getServerTime();
    if (end > now) end = Util.truncateTime(now) + 300000;
    try {
      MarketInfo info = loadMarketInfo(instrument);
      if (info == null) return new BarResult();
      long t = System.currentTimeMillis();
      // The REST call sends only dates, with the end date pushed forward by 86400000 ms (one day).
      // It names the interval as "Day" for 1440-minute bars and "Minute" otherwise, always with
      // bar period "1".
      HttpResult resp = apiRequest(apiBaseUrl(), "/chart/barchart", Map.of("Accept", "application/json"), Map.of("exchangeID", info.exchangeId, "contractID", info.contractId, "marketID", info.marketId, "tradeDateStart", isoDateFormat.format(start), "tradeDateEnd", isoDateFormat.format(end + 86400000L), "charttype", "Bar", "barinterval", barSize.getIntervalMinutes() == 1440 ? "Day" : "Minute", "barperiod", "1"));
      // apiRequest returns null when the session token is blank.
      if (resp == null) return new BarResult("Unable to resolve API Token");
      if (!resp.isSuccess()) {
        Util.logger.warning("CTSDelegate::getBars() error loading bars: " + resp.getStatus() + " url: " + resp.getUrl() + " content: " + resp.getContent());
        return new BarResult("Unable to load bar data: " + resp.getStatus());
      }
      boolean historical = barSize.getIntervalMinutes() == 1440;
      JSONObject json = new JSONObject(resp.getContent());
      MWInstrument inst = MWInstrument.byKey(instrument.getKey());
      List bars = new ArrayList<>();

      TradingHours hours = inst.getTradingHours();
      // Half the session length, defaulting to 36000000 ms. For a 1380-minute session it is 1380 *
      // 60000 / 2 = 41400000 ms. A trade-date timestamp is shifted by this amount before
      // getStartOfDayDefault picks its day.
      long midnightOffset = hours != null ? (hours.getMinutesInDay(false) * 60000L / 2) : 36000000L;
      Map<Long, Integer> openInterests = new HashMap<>();
      Map<Long, Float> settlements = new HashMap<>();
      if (historical) {
        for (JSONObject json2 : (List<JSONObject>) json.getObjList("openInterests")) {
          if (!json2.has("openInterest")) continue;
          long time = inst.getStartOfDayDefault(parseTime(json2.str("tradeDate"), isoDateTimeFormat) + midnightOffset, false);
          openInterests.put(time, json2.getInt("openInterest"));
        }
        for (JSONObject json2 : (List<JSONObject>) json.getObjList("settlements")) {
          if (!json2.has("settlementPrice")) continue;
          long time = inst.getStartOfDayDefault(parseTime(json2.str("tradeDate"), isoDateTimeFormat) + midnightOffset, false);
          settlements.put(time, json2.getFloat("settlementPrice"));
        }
      }

      for (JSONObject json2 : (List<JSONObject>) json.getObjList("bars")) {
        long time = parseTime(json2.str("time"), isoDateTimeFormat);
        if (historical) time = inst.getStartOfDayDefault(time + midnightOffset, false);
        // BarFactory takes high and low before open and close. Days with no open-interest or
        // settlement entry pass a null through Util.toInt or Util.toFloat.
        bars.add(BarFactory.create(barSize, time,
            json2.getFloat("highPrice"), json2.getFloat("lowPrice"),
            json2.getFloat("openPrice"), json2.getFloat("closePrice"),
            json2.getFloat("volume"),
            Util.toInt(openInterests.get(time)),
            json2.getInt("trades"),
            0f,
            Util.toFloat(settlements.get(time)),
            json2.getFloat("volumeAtBid"),
            json2.getFloat("volumeAtOffer"),
            json2.getInt("tradesAtBid"),
            json2.getInt("tradesAtOffer")));
      }

      long duration = System.currentTimeMillis() - t;
      // Any load slower than 10 s is logged with its URL.
      if (duration > 10000) {
        Util.logger.warning("CTSDelegate::getBars() elapsed: " + duration + " ms url: " + resp.getUrl());
      }
      return new BarResult(bars);
    } catch (Exception e) {
      e.printStackTrace();
      return new BarResult(e.getMessage());
    }
  }

  @Override
  public TickResult getTimeAndSales(Instrument instrument, long start, long end) {
    long now = getServerTime();
    if (end > now) end = Util.truncateTime(now) + 300000;
    HttpResult resp = null;
    try {
      MarketInfo info = loadMarketInfo(instrument);
      if (info == null) return new TickResult();
      if (end > getServerTime()) end = Util.truncateTime(getServerTime() + 300000);
      long t = System.currentTimeMillis();
      resp = apiRequest(apiBaseUrl(), "/chart/tradehistory", Map.of("Accept", "application/json"),
          Map.of("exchangeID", info.exchangeId, "contractID", info.contractId, "marketID", info.marketId, "start", isoDateTimeFormat.format(start) + ".0000000", "end", isoDateTimeFormat.format(end) + ".0000000"));
      if (resp == null) return new TickResult("Unable to resolve API token.");
      if (!resp.isSuccess()) {
        Util.logger.warning("CTSDelegate::getTimeAndSales() error loading bars: " + resp.getStatus() + " url: " + resp.getUrl() + " content: " + resp.getContent());
        return new TickResult("Unable to load time and sales: " + resp.getStatus());
      }
      List<Tick> list = new ArrayList<>();
      JSONObject json = new JSONObject(resp.getContent());
      for (JSONObject json2 : (List<JSONObject>) json.getObjList("trades")) {
        String dateStr = json2.str("time");
        // Keeps three digits after the last '.', so "T10:15:30.1234567" becomes "T10:15:30.123"
        // for the millisecond format. With no '.', substring(0, 3) yields text that does not
        // parse, and the trade is skipped.
        dateStr = dateStr.substring(0, dateStr.lastIndexOf('.') + 4);
        long time = parseTime(dateStr, isoMillisFormat);
        if (time == 0) continue;
        Tick tick = TickFactory.create(json2.getFloat("price"), json2.getFloat("size"), time);
        // Any aggressor side other than "Bid", including a missing one, marks the tick as at the
        // ask.
        tick.setAtAsk(!json2.in("aggressorSide", "Bid"));
        list.add(tick);
      }
      long duration = System.currentTimeMillis() - t;
      if (duration > 10000) {
        Util.logger.warning("CTSDelegate::getTimeAndSales() elapsed: " + duration + " ms url: " + resp.getUrl());
      } else if (Util.isEmpty(list)) {
        Util.logger.warning("CTSDelegate::getTimeAndSales() no data! " + duration + " ms url: " + resp.getUrl());
      }
      return new TickResult(list);
    } catch (Exception e) {
      if (resp != null) Util.logger.warning(resp.getUrl());
      e.printStackTrace();
      return new TickResult(e.getMessage());
    }
  }

  @Override
  public OrdersResult submitOrders(List list) {
    awaitFuture(modifyFuture);
    return new OrdersResult();
  }

  @Override
  public OrderResult submitOrder(Order order) {
    // An order whose instrument key cannot be found is refused before anything else happens.
    if (getInstrument(order.getInstrumentKey()) == null) {
      return new OrderResult("Instrument Not Found: " + order.getInstrumentKey());
    }
    awaitFuture(modifyFuture);
    return new OrderResult();
  }

  @Override
  public ClosePositionResult closePosition(Position pos, float defaultProfit) {
    // The position tag is the correlation key: the request carries it and the response's tag is
    // used to find the waiting future.
    String posTag = OrderDirectory.genPosTag(pos);
    ClosePositionRequest.Builder req = ClosePositionRequest.newBuilder().setAccountId(pos.getAccountId()).setTag(posTag);
    CompletableFuture future = new CompletableFuture<>();
    // The future is registered before the request is sent, so even an immediate response finds it.
    tagFutures.put(posTag, future);
    sendMessage(Service.ClientMessage.newBuilder().setClosePositionRequest(req).build());
    CloseResult r = (CloseResult) awaitFuture(future);
    // onMessage already removes the entry when a response arrives; this removal covers a timeout
    // or cancellation so the map does not keep an orphan.
    tagFutures.remove(posTag);
    // A timeout gives r = null, and a response whose market could not be resolved gives an empty
    // CloseResult; both return a result holding only the position ID.
    if (r != null && !r.empty) {
      return new ClosePositionResult(pos.getId(), r.price, r.symbol, r.label);
    }
    return new ClosePositionResult(pos.getId());
  }

  @Override
  public OrderResult cancelOrder(Order order) {
    // Order IDs containing ":T" or ":S" are marked cancelled locally without contacting the
    // server. So are orders already known here as closed.
    if (order.getOrderId().contains(":T") || order.getOrderId().contains(":S")) {
      order.setStatus(OrderStatus.CANCELED);
      return new OrderResult(order);
    }
    Order o = ordersById.get(order.getOrderId());
    if (o != null && o.isClosed()) {
      order.setStatus(OrderStatus.CANCELED);
      return new OrderResult(order);
    }
    awaitFuture(modifyFuture);
    return new OrderResult();
  }

  @Override
  public OrderResult cancelOrders(String key, String assetClass) {
    awaitFuture(modifyFuture);
    return new OrderResult();
  }

  /**
   * Registers one future under both the reference ID and the order ID, so a reply keyed by either
   * finds it; a null order gives null.
   */
  CompletableFuture createOrderFuture(Order ord) {
    if (ord == null) return null;
    CompletableFuture future = new CompletableFuture<>();
    orderFuturesByTag.put(ord.getReferenceId(), future);
    orderFuturesByTag.put(ord.getOrderId(), future);
    return future;
  }

  /**
   * Removes both keys and prefers the entry found under the reference ID; when createOrderFuture
   * made them, both keys point to the same future.
   */
  CompletableFuture removeOrderFutureFor(Order ord) {
    CompletableFuture future = orderFuturesByTag.remove(ord.getReferenceId());
    CompletableFuture f2 = orderFuturesByTag.remove(ord.getOrderId());
    return future == null ? f2 : future;
  }

  /**
   * Removes only the given key, so a future also stored under the order's other ID stays in the
   * map.
   */
  CompletableFuture removeTagFuture(String key) {
    return orderFuturesByTag.remove(key);
  }

  /**
   * Tries the order ID, then the reference ID, then the position tag. Only the first key found is
   * removed.
   */
  StringPair removePositionTag(Order ord) {
    if (ord == null) return null;
    StringPair sp = positionsByTag.remove(ord.getOrderId());
    if (sp == null) sp = positionsByTag.remove(ord.getReferenceId());
    if (sp == null) sp = positionsByTag.remove(ord.getPositionTag());
    return sp;
  }

  /**
   * Each part is tested on its own, so one ServerMessage can trigger several branches, in this
   * order. The returns for an unknown snapshot account or an unresolved market-details instrument
   * skip every branch after them.
   */
  void onMessage(Service.ServerMessage msg) {
    // complete is ignored when the future is already done or cancelled, so a late or repeated
    // response cannot replace the first.
    if (msg.hasLoginResponse() && loginFuture != null) loginFuture.complete(msg.getLoginResponse());

    if (msg.hasClosePositionResponse()) {
      ClosePositionResponse resp = msg.getClosePositionResponse();
      Instrument inst = Util.isBlank(resp.getMarketId()) ? null : findInstrument(resp.getMarketId());
      CompletableFuture future = tagFutures.remove(resp.getTag());
      // The future may already be gone after a timeout. A blank or unresolved market yields an
      // empty CloseResult, which closePosition treats as having no fill details.
      if (future != null) future.complete(inst == null ? new CloseResult() : new CloseResult(inst.getSymbol(), resp.getLabel(), toPrice(resp.getPrice())));
    }

    if (msg.hasMarketDepth()) {
      MarketDepth depth = msg.getMarketDepth();
      Instrument inst = findInstrument(depth.getMarketId());
      if (inst != null) {
        DepthUpdate sink = new DepthUpdate(inst.getKey());
        for (MarketDepthEntry entry : depth.getEntriesList()) {
          float price = toPrice(entry.getPrice());
          // Each entry is flagged as an offer or a bid, and its price is converted to ticks
          // through the instrument. Volume, order count and implied volume become the level's
          // sizes.
          sink.addLevel(entry.getSide() == BidOffer.BID_OFFER_OFFER, inst.toTicks(price), price).setSizes(entry.getVolume(), entry.getOrderCount(), entry.getImpliedVolume());
        }
        fireMarketData(sink);
      }
    }

    if (msg.hasMarketByOrderUpdate()) {
      Market.MarketByOrderUpdate update = msg.getMarketByOrderUpdate();
      Instrument inst = findInstrument(update.getMarketId());
      if (inst != null) {
        OrderBookUpdate sink = new OrderBookUpdate(inst.getKey());
        for (MarketByOrderEntry upd : update.getUpdatesList()) {
          // A delete carries only the order ID, and clear updates add nothing. Every other type
          // sends side, price, volume, priority and order ID.
          if (upd.getUpdateType() == Market.MarketByOrderUpdate.UpdateType.UPDATE_TYPE_DELETE) {
            sink.add(new OrderBookEntry(upd.getOrderId()));
          } else if (upd.getUpdateType() == Market.MarketByOrderUpdate.UpdateType.UPDATE_TYPE_CLEAR) {
            // clear updates are ignored
          } else {
            sink.add(new OrderBookEntry(upd.getSide() == BidOffer.BID_OFFER_OFFER, toPrice(upd.getPrice()), upd.getVolume(), upd.getPriority(), upd.getOrderId()));
          }
        }
        fireMarketData(sink);
      }
    }

    if (msg.hasHeartbeat()) {
      // This is stored as the server sends it; the heartbeat runnable subtracts it from local
      // milliseconds.
      lastServerHeartbeat = msg.getHeartbeat().getTimestamp();
    }

    if (msg.hasAccountPosition()) {
      // A null account from findAccount is logged and ignored inside handleUpdate.
      handleUpdate(msg.getAccountPosition(), findAccount(msg.getAccountPosition().getAccountId()));
    }
    if (msg.hasAccountPositionUpdate()) {
      handleUpdate(msg.getAccountPositionUpdate(), findAccount(msg.getAccountPositionUpdate().getAccountId()));
    }
    if (msg.hasAccountCurrency()) handleUpdate(msg.getAccountCurrency());
    if (msg.hasAccountUpdate()) handleUpdate(msg.getAccountUpdate(), findAccount(msg.getAccountUpdate().getAccountId()));
    if (msg.hasAccountSnapshot()) {
      AccountSnapshot snapshot = msg.getAccountSnapshot();
      Account account = findAccount(snapshot.getAccountId());
      if (account == null) {
        Util.logger.warning("CTSDelegate::onMsg() (accountSnapshot) account not found: " + snapshot.getAccountId());
        return;
      }
      // Nested position, details and update parts are applied to the snapshot's account rather
      // than to their own account IDs. A nested currency part changes every account.
      for (AccountSnapshotMessage update : snapshot.getMessagesList()) {
        if (update.hasAccountCurrency()) handleUpdate(update.getAccountCurrency());
        if (update.hasAccountDetails()) handleUpdate(update.getAccountDetails(), account);
        if (update.hasAccountPosition()) handleUpdate(update.getAccountPosition(), account);
        if (update.hasAccountUpdate()) handleUpdate(update.getAccountUpdate(), account);
      }
      // The balance event fires only when the snapshot carries a non-blank balance that differs
      // from the current one.
      if (!Util.isBlank(snapshot.getBalance())) {
        if (!Util.isEqual(snapshot.getBalance(), account.getBalance())) {
          account.setBalance(snapshot.getBalance());
          fireEvents(new AccountsEvent(account));
        }
      }
    }
    if (msg.hasPosition()) {
    }

    if (msg.hasPositionUpdate()) {
    }
    if (msg.hasQuoteTopOfBook()) {
      handleUpdate(msg.getQuoteTopOfBook());
    }
    if (msg.hasQuoteBook()) {
      handleUpdate(msg.getQuoteBook());
    }
    if (msg.hasQuoteHighLowVolume()) {
      handleUpdate(msg.getQuoteHighLowVolume());
    }
    if (msg.hasQuoteLastTrade()) {
      handleUpdate(msg.getQuoteLastTrade());
    }
    if (msg.hasMarketSnapshot()) {
      MarketSnapshot snapshot = msg.getMarketSnapshot();
      // Nested parts are processed only when the snapshot's market resolves; each handler resolves
      // it again, which hits instrumentCache.
      if (findInstrument(snapshot.getMarketId()) != null) {
        for (Market.MarketSnapshotMessage ms : snapshot.getMessagesList()) {
          if (ms.hasPriceSummary()) handleUpdate(ms.getPriceSummary());
          if (ms.hasStatistics()) handleUpdate(ms.getStatistics());
          if (ms.hasTopOfBook()) handleUpdate(ms.getTopOfBook());
          if (ms.hasLastTrade()) {
            handleUpdate(ms.getLastTrade());
          }
        }
      }
    }
    if (msg.hasMarketDetails()) {
      MarketDetails update = msg.getMarketDetails();
      Instrument inst = findInstrument(update.getMarketId());
      if (inst == null) return;
      if (update.hasLastTradingDate()) {
        // The expiration and its event change only when the last trading date differs from the
        // instrument's current expiration time.
        if (toMillis(update.getLastTradingDate()) != inst.getExpirationTime()) {
          inst.setExpiration(new Date(toMillis(update.getLastTradingDate())));
          fireEvents(new ExpirationEvent(inst.getKey(), inst.getExpiration()));
        }
      }
    }
  }

  private void handleUpdate(MarketPriceSummary quote) {
    Instrument inst = findInstrument(quote.getMarketId());
    if (inst == null) return;
    // Sends open, high and low only; settlement and volume come from MarketStatistics.
    fireMarketData(new SummaryUpdate(inst.getKey()).setOpen(toPrice(quote.getOpenPrice())).setHigh(toPrice(quote.getHighPrice())).setLow(toPrice(quote.getLowPrice())));
  }

  private void handleUpdate(MarketStatistics quote) {
    Instrument inst = findInstrument(quote.getMarketId());
    if (inst == null) return;
    SummaryUpdate msg = new SummaryUpdate(inst.getKey());
    // Settlement price and time are set only when present, while volume is always sent.
    if (quote.hasSettlementPrice()) msg.setSettlement(toPrice(quote.getSettlementPrice()));
    if (quote.hasSettlementTime()) msg.setSettlementTime(new Date(toMillis(quote.getSettlementTime())));
    msg.setVolume(quote.getVolume());
    fireMarketData(msg);
  }

  private void handleUpdate(MarketTopOfBook quote) {
    Instrument inst = findInstrument(quote.getMarketId());
    if (inst == null) return;
    QuoteUpdate msg = new QuoteUpdate(inst.getKey());
    // Only the first bid and first offer level are used, so each quote carries a single best price
    // and size per side.
    if (quote.getBidsCount() > 0) {
      DepthLevel level = quote.getBids(0);
      msg.setBid(toPrice(level.getPrice()));
      msg.setBidSize(level.getVolume());
    }
    if (quote.getOffersCount() > 0) {
      DepthLevel level = quote.getOffers(0);
      msg.setAsk(toPrice(level.getPrice()));
      msg.setAskSize(level.getVolume());
    }
    // A last trade produces both a TradeUpdate and the last fields on the quote. The TradeUpdate
    // is fired before the quote.
    if (quote.hasLastTrade()) {
      LastTradeInfo last = quote.getLastTrade();
      long time = toMillis(last.getTime());
      float price = toPrice(last.getPrice());
      int size = last.getVolume();
      msg.setLast(price);
      msg.setLastSize(size);
      msg.setTime(time);
      // The aggressor flag is true when the aggressor is the offer side.
      fireMarketData(new TradeUpdate(inst.getKey(), time, price, size, last.getAggressor() == BidOffer.BID_OFFER_OFFER));
    }
    fireMarketData(msg);
  }


  private void handleUpdate(MarketLastTrade quote) {
    Instrument inst = findInstrument(quote.getMarketId());
    if (inst == null) return;

    fireMarketData(new TradeUpdate(inst.getKey(), toMillis(quote.getTime()), toPrice(quote.getPrice()), quote.getVolume(),
        quote.getAggressor() == BidOffer.BID_OFFER_OFFER));
  }

  float toPrice(Price value) {
    // Prices arrive as text because connect asks for the real price format at login, and
    // Util.parseFloat converts them.
    return Util.parseFloat(value.getValue());
  }

  /**
   * Overwrites realized and unrealized P&L, currency, balance and margin, and fires an event on
   * every update, whether or not anything changed.
   */
  private void handleUpdate(AccountUpdate update, Account acct) {
    if (acct == null) {
      Util.logger.warning("CTSDelegate::onMsg() (accountUpdate) account not found: " + update.getAccountId());
      return;
    }
    acct.setRealizedPnl(update.getRealizedPnl());
    acct.setCurrency(update.getCurrency());
    acct.setUnrealizedPnl(update.getUnrealizedPnl());
    acct.setBalance(update.getBalance());
    acct.setMargin(update.getMargin());
    fireEvents(new AccountsEvent(acct));
  }

  private void handleUpdate(AccountDetails details, Account acct) {
    if (acct == null) {
      Util.logger.warning("CTSDelegate::onMsg() (accountUpdate) account not found: " + details.getAccountId());
      return;
    }
    // Only a status change fires an event.
    if (Util.isEqual(acct.getStatus(), details.getStatus())) return;
    acct.setStatus(details.getStatus());
    fireEvents(new AccountsEvent(acct));
  }

  /**
   * One currency message applies to every account. A blank currency is ignored, and a single event
   * carries the full account list only when at least one account changed.
   */
  private void handleUpdate(AccountCurrency currency) {
    if (Util.isBlank(currency.getCurrency())) return;
    boolean update = false;
    for (Account account : accounts) {
      if (!Util.isEqual(account.getCurrency(), currency.getCurrency())) {
        account.setCurrency(currency.getCurrency());
        update = true;
      }
    }
    if (update) fireEvents(new AccountsEvent(new ArrayList(accounts), false));
  }

  private long toMillis(Timestamp timestamp) {
    // Nanos are cut to whole milliseconds by integer division. 1700000000 s with 250000000 ns
    // gives 1700000000250 ms, and 999999 ns adds 0.
    return (timestamp.getSeconds() * 1000L) + (timestamp.getNanos() / 1000000);
  }

  /**
   * Rebuilds the position from the server's counters and replaces any earlier one with the same
   * "account:market" ID. Only the changed position is sent to listeners.
   */
  private void handleUpdate(AccountPosition position, Account acct) {
    if (acct == null) {
      Util.logger.warning("CTSDelegate::onMsg() (accountPosition) account not found: " + position.getAccountId());
      return;
    }
    Instrument inst = findInstrument(position.getMarketId());
    if (inst == null) {
      Util.logger.warning("CTSDelegate::onMsg() (accountPosition) unable to resolve instrument: " + position.getMarketId());
      return;
    }

    // Net size is buys minus sells, so 5 buys and 3 sells give 2 and 3 buys and 5 sells give -2. A
    // flat position of 0 is still stored.
    int size = position.getBuys() - position.getSells();
    Position pos = new Position("%s:%s".formatted(position.getAccountId(), position.getMarketId()), position.getAccountId(), inst.getKey(), size, toPrice(position.getAverageOpenPrice()), toPrice(position.getAverageClosePrice()));
    pos.setRealizedPnl(position.getRealizedPnl());
    pos.setWorkingBuys(position.getWorkingBuys());
    pos.setWorkingSells(position.getWorkingSells());

    positions.removeIf(p -> p.getId().equals(pos.getId()));
    positions.add(pos);
    fireEvents(new PositionsEvent(List.of(pos), false));
  }

  Account findAccount(String key) {
    for (Account acct : accounts) {
      if (Util.isEqual(acct.getId(), key)) return acct;
    }
    return null;
  }

  Order findOrder(String key) {
    return ordersById.get(key);
  }

  /**
   * Adds the session token as a Bearer Authorization header and runs the GET through runTask with
   * a 120 s timeout. The HttpResult is passed back through a ValueHolder, and null is returned at
   * once when the token is blank.
   */
  private HttpResult apiRequest(String apiUrl, String path, Map headers, Map params) throws MWException {
    ValueHolder result = new ValueHolder();
    String token = session.getToken();
    if (Util.isBlank(token)) return null;
    Map allHeaders = new HashMap();
    allHeaders.put("Authorization", "Bearer " + token);
    // Caller headers are merged after Authorization, so a caller-supplied Authorization header
    // would replace the bearer token.
    if (headers != null) allHeaders.putAll(headers);
    runTask(() -> {
      String url = apiUrl + path;
      int timeout = 120000;
      // During shutdown the request is skipped and nothing is stored in the holder.
      if (ServiceState.isShuttingDown()) return;
      result.set(HttpUtil.get(url, allHeaders, params, timeout));
    });
    return (HttpResult) result.get();
  }

  /**
   * Unlike sendFrame, this sends the protobuf bytes with no length prefix, one WebSocket message
   * per ClientMessage.
   */
  private void sendMessage(Service.ClientMessage msg) {
    if (socket == null) {
      Util.logger.warning("CTSDelegate::send() connection lost!");
      Util.logStackTrace();
      return;
    }
    // The heartbeat timer and caller threads both send through here, so sends are serialized on
    // the socket object.
    synchronized (socket) {
      socket.send(ByteString.of(msg.toByteArray()));
    }
  }

  /**
   * Maps the server's contract type text to an InstrumentType; every option variant becomes OPTION
   * and unknown text becomes UNKNOWN. A null string makes the switch throw NullPointerException.
   */
  static InstrumentType parseInstrumentType(String type) {
    return switch (type) {
      case "Future" -> InstrumentType.FUTURE;
      case "Index" -> InstrumentType.INDEX;
      case "Stock" -> InstrumentType.STOCK;
      case "FXStock" -> InstrumentType.CASH;
      case "Option" -> InstrumentType.OPTION;
      case "OptionCall" -> InstrumentType.OPTION;
      case "OptionPut" -> InstrumentType.OPTION;
      case "BinaryOption" -> InstrumentType.OPTION;
      case "Synthetic" -> InstrumentType.SYNTHETIC;
      default -> InstrumentType.UNKNOWN;
    };
  }

}
