package testsupport;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import java.net.URL;

/**
 * Makes URL.openConnection() for http and https work as on Android, whose HttpURLConnection is
 * OkHttp's (the JDK's, which Robolectric keeps, refuses PATCH).
 */
public final class AndroidHttp {
  private AndroidHttp() {
  }

  /** Installs the OkHttp-backed URL stream handlers, once per JVM. */
  public static synchronized void install() {
    // setURLStreamHandlerFactory throws an Error, not an Exception, once a factory is set, so
    // Error is what is caught.
    try {
      URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
    } catch (Error alreadySet) {
      // a JVM takes one factory; an earlier screen installed it
    }
  }
}
