// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

/** The two outcomes of an asynchronous call. */
public interface AsyncCallbackPair<T> {
  void onSuccess(T result);

  void onFailure(String message);
}
