// Stand-in for the host platform's connection settings.
package com.motivewave.platform.service;

public class ConnectionInfo {
  private final String serverType, password, firm;
  private String userName;

  /** serverType is "Simulator" or "Live". */
  public ConnectionInfo(String serverType, String userName, String password, String firm) {
    this.serverType = serverType;
    this.userName = userName;
    this.password = password;
    this.firm = firm;
  }

  public String getServerType() { return serverType; }
  public String getUserName() { return userName; }
  public void setUserName(String userName) { this.userName = userName; }
  public String getPassword() { return password; }
  public String getFirm() { return firm; }
}
