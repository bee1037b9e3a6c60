// Stand-in for the broker's Java API: the host service that signs a user in from the users of
// cts-data.json and then serves tokens, market lists and order-book snapshots from the same file,
// calling its handlers on its own thread.
package com.t4login.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.t4login.connection.IMessageHandler;
import com.t4login.definitions.BidOffer;
import com.t4login.definitions.LoginResult;
import com.t4login.messages.MsgAuthenticationTokenResponse;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class T4HostService {
  public enum ServiceState { Started, Disconnected }

  private static final JsonObject DATA = JsonParser.parseReader(new InputStreamReader(
      T4HostService.class.getResourceAsStream("/cts-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();

  private final String userName, password;
  private final T4HostServiceHandler handler;
  private final List<IMessageHandler> messageHandlers = new CopyOnWriteArrayList<>();
  private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
    var t = new Thread(r, "host-service");
    t.setDaemon(true);
    return t;
  });
  // Touched only on the service thread.
  private String pendingToken;
  private boolean loggedIn;

  public T4HostService(String userName, String password, T4HostServiceHandler handler) {
    this.userName = userName;
    this.password = password;
    this.handler = handler;
  }

  public void start() { thread.execute(() -> handler.onServiceStateChanged(ServiceState.Started)); }

  /** Signs out and returns once the handler has been told. */
  public void disconnect() {
    CompletableFuture.runAsync(() -> {
      loggedIn = false;
      handler.onServiceStateChanged(ServiceState.Disconnected);
    }, thread).join();
  }

  public void beginConnect() {
    thread.execute(() -> {
      var users = rows("users", "userName", userName);
      var user = users.isEmpty() ? null : users.get(0);
      if (user == null || !user.get("password").getAsString().equals(password)) answer(LoginResult.InvalidUserOrPassword);
      else if (user.has("passwordExpired") && user.get("passwordExpired").getAsBoolean()) answer(LoginResult.PasswordExpired);
      else if (user.has("twoFactorToken")) {
        pendingToken = user.get("twoFactorToken").getAsString();
        handler.on2FATokenRequest();
      } else answer(LoginResult.Success);
    });
  }

  /** A blank token is ignored; otherwise the pending sign-in succeeds when it matches. */
  public void submit2FAToken(String token) {
    if (token == null || token.isBlank()) return;
    thread.execute(() -> {
      if (pendingToken == null) return;
      answer(token.equals(pendingToken) ? LoginResult.Success : LoginResult.InvalidTwoFactorToken);
      pendingToken = null;
    });
  }

  private void answer(LoginResult result) {
    loggedIn = result == LoginResult.Success;
    handler.onLoginResponse(new LoginResponse(result));
  }

  public void addMessageHandler(IMessageHandler h) { messageHandlers.add(h); }
  public void removeMessageHandler(IMessageHandler h) { messageHandlers.remove(h); }

  /** Answers each message handler with a fresh token of the signed-in user. */
  public void requestAuthenticationToken() {
    thread.execute(() -> {
      var msg = new MsgAuthenticationTokenResponse(loggedIn ? userName + "-" + UUID.randomUUID() : null);
      for (var h : messageHandlers) h.onMessage(msg);
    });
  }

  /** Answers the markets of the contract named by key. */
  public void requestMarketPickerList(String key, MarketPickerListHandler h) {
    thread.execute(() -> {
      var markets = new ArrayList<Market>();
      for (var m : rows("markets", "contractID", key))
        markets.add(new Market(m.get("marketID").getAsString(), m.get("description").getAsString(), m.get("minPriceIncrement").getAsDouble()));
      h.onMarketPickerListComplete(key, key, new MarketPickerGroup(key), markets);
    });
  }

  /** The market's book orders, prices in ticks of the market. */
  public MBOSnapshot getMBOSnapshot(Market market) {
    var orders = new ArrayList<MBOSnapshot.Order>();
    for (var o : rows("book", "marketID", market.marketID()))
      orders.add(new MBOSnapshot.Order(o.get("orderID").getAsString(), BidOffer.valueOf(o.get("side").getAsString()),
          Math.round(o.get("price").getAsDouble() / market.minPriceIncrement()), o.get("priority").getAsLong(), o.get("volume").getAsInt()));
    return new MBOSnapshot(market, orders);
  }

  private static List<JsonObject> rows(String table, String field, String value) {
    var rows = new ArrayList<JsonObject>();
    for (JsonElement e : DATA.getAsJsonArray(table))
      if (e.getAsJsonObject().get(field).getAsString().equals(value)) rows.add(e.getAsJsonObject());
    return rows;
  }
}
