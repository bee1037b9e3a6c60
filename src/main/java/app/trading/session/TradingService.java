/*
 * Wraps the broker's host service in blocking calls. login creates and starts the shared static
 * hostService, then waits on loginLock until the LoginHandler callback wakes it or the timeout
 * passes. After that it reports loggedIn and loginError. Token refresh, market-picker requests and
 * disconnect all reuse that same hostService, so login must run first. Each of these calls waits
 * at most TIMEOUT_MS: on a one-shot queue for the token, or on marketPickerLock for the picker
 * list. When nothing arrives in time, it returns null.
 */
package app.trading.session;

import com.motivewave.platform.service.Credentials;
import com.motivewave.platform.service.ServiceInstance;
import com.t4login.api.T4HostService;
import com.t4login.messages.MsgAuthenticationTokenResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Owner of the broker API callbacks: each call hands a callback to the host service and waits,
 * at most TIMEOUT_MS, for what the callback writes back. Public for the host, which calls it.
 */
public class TradingService {
  static final long TIMEOUT_MS = 30000;
  public static T4HostService hostService;

  final ServiceInstance service;
  final Credentials credentials;
  /**
   * Read by login each time it builds the host service; the tests show that after an expired
   * password is changed it holds the new one.
   */
  volatile String password;
  public volatile String loginError;
  public volatile boolean loggedIn;
  final Object loginLock = new Object(), marketPickerLock = new Object();
  /**
   * Filled per picker key and never cleared, so once a key is present a later request for it skips
   * the wait and returns the earlier list.
   */
  final Map<String, List> marketPickerLists = new HashMap<>();

  public TradingService(ServiceInstance service, Credentials credentials) {
    this.service = service;
    this.credentials = credentials;
    this.password = credentials.getPassword();
  }

  /** The lock is held while starting, so the handler's wake-up cannot come before the wait. */
  public boolean login() {
    synchronized(loginLock) {
      hostService = new T4HostService(credentials.getUsername(), password, new LoginHandler(this));
      hostService.start();
      // One timed wait: any notify on loginLock or the 30 s timeout ends it, and the result is
      // whatever loggedIn holds then; an interrupt only restores the thread's flag.
      try { loginLock.wait(TIMEOUT_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    return loggedIn;
  }

  public void disconnect() { hostService.disconnect(); }

  void onDisconnected() { loggedIn = false; }

  /** A fresh API token from the host service, or null when none comes. */
  public String refreshAPITokenViaHost() {
    var queue = new LinkedBlockingQueue<MsgAuthenticationTokenResponse>();
    var handler = new AuthTokenMessageHandler(this, queue);
    // Registered before the request so a quick reply cannot slip past. The finally block removes
    // it on every path, including timeout and interrupt.
    hostService.addMessageHandler(handler);
    try {
      hostService.requestAuthenticationToken();
      var response = queue.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
      return response == null ? null : response.getToken();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    } finally {
      hostService.removeMessageHandler(handler);
    }
  }

  /** The markets listed under key, or null when no list comes. */
  public List getMarketPickerList(String key) {
    synchronized(marketPickerLock) {
      hostService.requestMarketPickerList(key, new MarketPickerHandler(this));
      // The deadline is fixed once, so each wait is given only the time left; a wake-up for
      // another key after 12 s leaves an 18 s wait.
      long end = System.currentTimeMillis() + TIMEOUT_MS;
      try {
        // Stops once the key is present, even when the value stored for it is null, or when the
        // deadline has passed.
        for (long left; !marketPickerLists.containsKey(key) && (left = end - System.currentTimeMillis()) > 0; )
          marketPickerLock.wait(left);
      } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      return marketPickerLists.get(key);
    }
  }
}
