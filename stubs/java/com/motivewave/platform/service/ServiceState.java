// Stand-in for the host platform's state: whether the host is shutting down.
package com.motivewave.platform.service;

public class ServiceState {
  static volatile boolean shuttingDown;

  public static boolean isShuttingDown() { return shuttingDown; }
}
