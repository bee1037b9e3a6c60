// Stand-in for the host platform's stored login of a service.
package com.motivewave.platform.service;

public class Credentials {
  private final String username, password;

  public Credentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() { return username; }
  public String getPassword() { return password; }
}
