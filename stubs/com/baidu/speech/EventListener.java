// Stand-in for the Baidu speech SDK's listener (com.baidu.speech is not served by any registry).
package com.baidu.speech;

/** Receives an engine's events: a name such as "asr.ready" and its JSON parameters. */
public interface EventListener {
  void onEvent(String name, String params, byte[] data, int offset, int length);
}
