// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

/** Delivers a component's events to the handlers its screen registered. */
public final class EventDispatcher {
  private EventDispatcher() {
  }

  /** Raises the event; true when a handler of the component's screen received it. */
  public static boolean dispatchEvent(Component component, String eventName, Object... args) {
    Form form = component.getDispatchDelegate();
    return form != null && form.dispatchEvent(component, eventName, args);
  }
}
