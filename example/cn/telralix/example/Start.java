package cn.telralix.example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts ExampleScreen on Robolectric, the Android stand-in, as a device would start the app. */
public class Start {

  /** Robolectric brings its Android up through a JUnit runner. */
  @RunWith(RobolectricTestRunner.class)
  public static class Device {
    @Test
    public void launch() {
      testsupport.AndroidHttp.install(); // HttpURLConnection as on Android (PATCH too)
      // setup() drives the activity through create, start and resume, as a device launch would.
      Robolectric.buildActivity(ExampleScreen.class).setup();
    }
  }

  /**
   * Runs the Device test as a plain program. The exit status is 0 only when launch succeeded; each
   * failure's trace goes to stderr first.
   */
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Device.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
