/*
 * Reacts to host-service login events by setting the owning TradingService's loggedIn and
 * loginError fields and waking threads that wait on its loginLock. For an expired password or a
 * two-factor request, it blocks while a modal dialog runs on the UI thread through runAndWait,
 * then reads the dialog's result. Service state changes start the connection on Started and hand
 * Disconnected to the owner.
 */
package app.trading.session;

import com.motivewave.common.Tasks;
import com.motivewave.common.Util;
import com.motivewave.common.ui.UIUtil;
import com.motivewave.common.util.Holder;
import com.motivewave.platform.common.Messages;
import com.motivewave.platform.service.ChangePasswordDialog;
import com.motivewave.platform.service.TwoFactorDialog;
import com.t4login.api.LoginResponse;
import com.t4login.api.T4HostService;
import com.t4login.api.T4HostServiceHandler;
import com.t4login.definitions.LoginResult;

import java.util.Objects;

class LoginHandler extends T4HostServiceHandler {
  final TradingService owner;

  LoginHandler(TradingService t) {
    this.owner = Objects.requireNonNull(t);
  }

  @Override
  public boolean isActiveUI() {
    return false;
  }

  @Override
  public void onLoginResponse(LoginResponse loginResponse) {
    System.err.println("onLoginResponse() " + loginResponse.getLoginResult());

    LoginResult lr = loginResponse.getLoginResult();
    if(lr.equals(LoginResult.PasswordExpired)) {
      // The Holder carries the dialog created inside the UI-thread lambda back to this thread,
      // which reads it once runAndWait returns.
      final var ref = new Holder();
      UIUtil.runAndWait(() -> {
        var cpd = new ChangePasswordDialog(UIUtil.getMainWindow(),
            owner.service.getInfo(), owner.credentials.getUsername(), owner.credentials.getPassword(),
            "LBL_CTS_CHANGE_PWD");
        ref.set(cpd);
        cpd.showAndWait();
      });

      var cpd = (ChangePasswordDialog) ref.get();
      if(cpd.isCancelled()) {
        this.owner.loggedIn = false;
        this.owner.loginError = "Password Expired";
      } else {
        // With a new password, only the owner's password is replaced; loggedIn and loginError keep
        // their previous values.
        this.owner.password = cpd.getNewPassword();
      }
    } else if(lr.equals(LoginResult.Success)) {
      this.owner.loggedIn = true;
      this.owner.loginError = null;
    } else {
      this.owner.loggedIn = false;
      this.owner.loginError = loginResponse.getLoginResult().toString();
    }

    // All three outcomes above reach this point, so waiters can read loggedIn and loginError.
    synchronized(this.owner.loginLock) { this.owner.loginLock.notifyAll(); }
  }

  @Override
  public void on2FATokenRequest() {
    Util.log.info("on2FATokenRequest()");

    final var ref = new Holder();

    UIUtil.runAndWait(() -> {
      TwoFactorDialog dlg = new TwoFactorDialog(UIUtil.getMainWindow(), this.owner.service.getInfo());
      ref.set(dlg);
      dlg.showAndWait();
    });

    TwoFactorDialog dlg = (TwoFactorDialog) ref.get();
    String token = dlg.getToken();
    // A cancelled dialog or an empty token fails the login at once and wakes the waiters itself.
    if(dlg.isCancelled() || Util.isEmpty(token)) {
      this.owner.loggedIn = false;
      this.owner.loginError = Messages.get("E_TFA_TOKEN_REQUIRED");
      synchronized(this.owner.loginLock) { this.owner.loginLock.notifyAll(); }
      return;
    }

    // The token is submitted on another thread, and loginLock is not notified on this path.
    Tasks.runAsync(() -> {
      TradingService.hostService.submit2FAToken(dlg.getToken());
    });
  }

  @Override
  public void onServiceStateChanged(T4HostService.ServiceState state) {
    Util.log.info("onServiceStateChanged() " + state);

    // Only Started and Disconnected trigger actions; every other state is just logged.
    switch(state) {
    	case Started:
        TradingService.hostService.beginConnect();
        break;
    	case Disconnected:
      	this.owner.onDisconnected();
      	break;
      default:
        break;
    }
  }


}
