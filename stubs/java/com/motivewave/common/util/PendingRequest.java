// Stand-in for the host platform's pending request: a future and whether it is done.
package com.motivewave.common.util;

import java.util.concurrent.CompletableFuture;

public class PendingRequest {
  private final CompletableFuture future = new CompletableFuture<>();

  public CompletableFuture getFuture() { return future; }
  public boolean isDone() { return future.isDone(); }
}
