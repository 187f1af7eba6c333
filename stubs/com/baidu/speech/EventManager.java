// Stand-in for the Baidu speech SDK's engine handle (com.baidu.speech is not served by any registry).
package com.baidu.speech;

/** An engine that takes commands ("asr.start", "wp.stop", ...) and reports to its listeners. */
public interface EventManager {
  void registerListener(EventListener listener);

  void unregisterListener(EventListener listener);

  void send(String name, String params, byte[] data, int offset, int length);
}
