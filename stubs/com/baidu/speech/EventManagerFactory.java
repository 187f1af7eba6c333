// Stand-in for the Baidu speech SDK's factory (com.baidu.speech is not served by any registry).
package com.baidu.speech;

import android.content.Context;

/** Makes the engine named "asr" (recognition) or "wp" (wake-up). */
public final class EventManagerFactory {
  private EventManagerFactory() {
  }

  public static EventManager create(Context context, String name) {
    return new MicEventManager(context.getApplicationContext(), name);
  }
}
