// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work off the UI thread. */
public final class AsynchUtil {
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "AsynchUtil");
    thread.setDaemon(true);
    return thread;
  });

  private AsynchUtil() {
  }

  public static void runAsynchronously(Runnable call) {
    EXECUTOR.execute(call);
  }
}
