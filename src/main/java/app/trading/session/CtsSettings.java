/*
 * Holds two immutable settings behind plain getters; the tests pass a null login name whenever
 * custom login is on, the case where that name goes unused.
 */
package app.trading.session;

/**
 * Settings of this service as the host keeps them: unless custom login is on, connect logs in
 * under the login name.
 */
public class CtsSettings {
  private final boolean customLogin;
  private final String loginName;

  public CtsSettings(boolean customLogin, String loginName) {
    this.customLogin = customLogin;
    this.loginName = loginName;
  }

  public boolean isCustomLogin() { return customLogin; }
  public String getLoginName() { return loginName; }
}
