// Stand-in for the host platform's task scheduler: runs each task once after a delay on a daemon thread.
package com.motivewave.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
  private static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "task-scheduler");
    t.setDaemon(true);
    return t;
  });

  public static ScheduledFuture schedule(Runnable r, long delayMs) { return EXEC.schedule(r, delayMs, TimeUnit.MILLISECONDS); }
}
