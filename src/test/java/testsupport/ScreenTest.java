package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts a TestScreen under Robolectric; tests create components on it and await their events. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
  protected ActivityController<TestScreen> controller;
  protected TestScreen screen;

  @Before
  public void startScreen() {
    // The HTTP handlers go in before the screen or any component can open a connection.
    AndroidHttp.install();
    // MLKit starts once with the registrars the manifest lists, as its MlKitInitProvider does
    MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
    // setup() takes the activity through create, start and resume.
    controller = Robolectric.buildActivity(TestScreen.class).setup();
    screen = controller.get();
    // Screen-level errors are recorded too, so a failing await lists them.
    screen.listen(screen, "ErrorOccurred", "PermissionDenied");
  }

  /** Runs what the UI thread has queued. */
  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The events received so far with that name. */
  protected List<TestScreen.Event> events(String name) {
    List<TestScreen.Event> found = new ArrayList<>();
    // A synchronized list still has to be locked by hand while it is iterated.
    synchronized (screen.events) {
      for (TestScreen.Event e : screen.events) {
        if (e.name.equals(name)) found.add(e);
      }
    }
    return found;
  }

  /** Forgets the events so far, runs the job, and awaits its event. */
  protected TestScreen.Event call(Runnable job, String name) {
    // Clearing first keeps an earlier event of the same name from satisfying the await.
    screen.events.clear();
    job.run();
    return await(name);
  }

  /** Waits (running the UI thread) until an event of that name arrives, and returns the first. */
  protected TestScreen.Event await(String name) {
    // The deadline is 20 s. Each pass runs the UI thread, and the sleep gives background threads
    // time to post.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      idle();
      List<TestScreen.Event> found = events(name);
      if (!found.isEmpty()) return found.get(0);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the wait continues to the deadline.
        Thread.currentThread().interrupt();
      }
    }
    fail("no " + name + " event; got " + screen.events);
    // fail throws, so this return is never reached.
    return null;
  }
}
