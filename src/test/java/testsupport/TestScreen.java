package testsupport;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A screen whose handlers record the events they receive. */
public class TestScreen extends Form {

  /** One event as a handler received it. */
  public static final class Event {
    public final Component component;
    public final String name;
    public final Object[] args;

    Event(Component component, String name, Object[] args) {
      this.component = component;
      this.name = name;
      this.args = args;
    }

    public Object arg(int i) {
      return args[i];
    }

    @Override
    public String toString() {
      return name + Arrays.toString(args);
    }
  }

  /**
   * Synchronized because handlers may add events while a test reads the list; readers lock it
   * while iterating.
   */
  public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

  /** Registers a recording handler for each named event of the component. */
  public void listen(final Component component, String... eventNames) {
    for (final String eventName : eventNames) {
      // Events from every listened component land in this one list, each tagged with its component
      // and name.
      registerEvent(component, eventName,
          args -> events.add(new Event(component, eventName, args)));
    }
  }
}
