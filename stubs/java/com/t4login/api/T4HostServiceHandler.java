// Stand-in for the broker's Java API: the callbacks of the host service, called on its thread.
package com.t4login.api;

public abstract class T4HostServiceHandler {
  public abstract boolean isActiveUI();
  public abstract void onLoginResponse(LoginResponse loginResponse);
  public abstract void on2FATokenRequest();
  public abstract void onServiceStateChanged(T4HostService.ServiceState state);
}
