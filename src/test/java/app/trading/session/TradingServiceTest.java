/*
 * Drives TradingService logins against the host service. Each test answers the password and
 * two-factor dialogs by swapping UIUtil.in for the lines it supplies. The tests then check token
 * refresh, disconnect, a market-picker list, and a market-by-order snapshot loaded through
 * BookManager. Every login replaces the static hostService, so later calls in a test use the one
 * from its own last login.
 */
package app.trading.session;

import static org.junit.jupiter.api.Assertions.*;

import com.motivewave.common.ui.UIUtil;
import com.motivewave.platform.common.Messages;
import com.motivewave.platform.service.Credentials;
import com.motivewave.platform.service.ServiceInstance;
import com.t4login.api.Market;
import com.t4login.definitions.LoginResult;

import book.BookSideSink;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class TradingServiceTest {
  /** Logs in as the program does, with input as the lines typed into the dialogs. */
  static TradingService login(String user, String password, String input) {
    // Set before login so the dialogs read these lines. With an empty string, any dialog reads
    // null at once.
    UIUtil.in = new BufferedReader(new StringReader(input));
    // No settings and no delegate: the ServiceInstance constructor skips wiring a delegate when it
    // is null.
    var ts = new TradingService(new ServiceInstance("CTS", null, null), new Credentials(user, password));
    ts.login();
    return ts;
  }

  @Test
  void loginSucceedsOrFails() {
    var ts = login("trader", "secret", "");
    assertTrue(ts.loggedIn);
    assertNull(ts.loginError);
    ts = login("trader", "wrong", "");
    assertFalse(ts.loggedIn);
    // A failed login leaves loggedIn false and stores the result's name as loginError.
    assertEquals(LoginResult.InvalidUserOrPassword.toString(), ts.loginError);
  }

  @Test
  void expiredPasswordCancelledOrChanged() {
    // A single empty line is blank, which the change-password dialog counts as cancelling, so the
    // login fails.
    var ts = login("expired", "old-pass", "\n");
    assertFalse(ts.loggedIn);
    assertEquals("Password Expired", ts.loginError);
    // A typed new password is kept in the service's password field.
    assertEquals("new-pass", login("expired", "old-pass", "new-pass\n").password);
  }

  @Test
  void twoFactorTokenGivenOrEmpty() {
    assertTrue(login("secure", "secret2", "246810\n").loggedIn);
    // An empty two-factor answer fails with the message under E_TFA_TOKEN_REQUIRED from
    // messages.properties.
    var ts = login("secure", "secret2", "\n");
    assertFalse(ts.loggedIn);
    assertEquals(Messages.get("E_TFA_TOKEN_REQUIRED"), ts.loginError);
  }

  @Test
  void tokenThroughHostThenDisconnect() {
    var ts = login("trader", "secret", "");
    assertNotNull(ts.refreshAPITokenViaHost());
    ts.disconnect();
    // Checked right after disconnect without waiting, so the disconnect callback has to have run
    // by the time disconnect returns.
    assertFalse(ts.loggedIn);
  }

  @Test
  void pickerListAndBookSnapshot() {
    List<Market> markets = login("trader", "secret", "").getMarketPickerList("ES");
    assertEquals(3, markets.size());
    var market = markets.stream().filter(m -> m.marketID().equals("XCME_Eq ES (H99)")).findFirst().get();

    var sink = new BookSideSink();
    // Reads the snapshot through the static hostService set by this test's login.
    var levels = new BookManager().loadSnapshot(TradingService.hostService.getMBOSnapshot(market), sink);
    assertEquals(2, sink.bids.size());
    assertEquals(2, sink.offers.size());
    assertEquals(4, levels.size());
    // Keys are boxed Floats, so lookups need the float 6060.5f; a double literal would box to
    // Double and find nothing.
    assertEquals(2, levels.get(6060.5f).orders.size());
    assertFalse(levels.get(6060.5f).isOffer());
    assertTrue(levels.get(6061.25f).isOffer());
  }
}
