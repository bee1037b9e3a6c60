// Stand-in for the host platform's connect result.
package com.motivewave.platform.service.srvc;

public record ConnectResult(boolean success, String error) {
  public ConnectResult() { this(true, null); }
  public ConnectResult(String error) { this(false, error); }
  public boolean isSuccess() { return success; }
}
