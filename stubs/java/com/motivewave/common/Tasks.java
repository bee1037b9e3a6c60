// Stand-in for the host platform's background task runner.
package com.motivewave.common;

import java.util.concurrent.CompletableFuture;

public class Tasks {
  public static void runAsync(Runnable r) { CompletableFuture.runAsync(r); }
}
