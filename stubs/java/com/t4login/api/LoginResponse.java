// Stand-in for the broker's Java API: the host service's answer to a sign-in.
package com.t4login.api;

import com.t4login.definitions.LoginResult;

public class LoginResponse {
  private final LoginResult result;

  public LoginResponse(LoginResult result) { this.result = result; }

  public LoginResult getLoginResult() { return result; }
}
