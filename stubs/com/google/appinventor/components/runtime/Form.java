// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.google.appinventor.components.runtime.util.BulkPermissionRequest;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen: the Activity that creates the components (in {@link #$define()}), receives their
 * events through the handlers registered with {@link #registerEvent}, and passes its lifecycle,
 * permission answers and activity results on to them.
 */
public class Form extends Activity implements Component, ComponentContainer {
  private static final String LOG_TAG = "Form";

  /** An event handler, as a screen's blocks define one. */
  public interface EventHandler {
    void handle(Object... args);
  }

  public String formName;
  private LinearLayout root;
  private final Map<Component, Map<String, EventHandler>> handlers = new IdentityHashMap<>();
  private final Map<String, Component> names = new HashMap<>();
  private final List<OnResumeListener> onResume = new ArrayList<>();
  private final List<OnPauseListener> onPause = new ArrayList<>();
  private final List<OnStopListener> onStop = new ArrayList<>();
  private final List<OnDestroyListener> onDestroy = new ArrayList<>();
  private final List<OnNewIntentListener> onNewIntent = new ArrayList<>();
  private final List<OnClearListener> onClear = new ArrayList<>();
  private final Map<Integer, ActivityResultListener> resultListeners = new HashMap<>();
  private final Map<Integer, Object> permissionRequests = new HashMap<>();
  private final Map<Integer, String[]> askedPermissions = new HashMap<>();
  private int nextRequestCode = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    formName = getClass().getSimpleName();
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
    $define();
  }

  /** Creates the screen's components; a screen overrides it. */
  protected void $define() {
  }

  @Override
  public Form $form() {
    return this;
  }

  @Override
  public Activity $context() {
    return this;
  }

  @Override
  public void $add(AndroidViewComponent component) {
    root.addView(component.getView());
  }

  @Override
  public Form getDispatchDelegate() {
    return this;
  }

  // ---- names ----

  /** Gives the component a name on this screen, as the designer names the ones it places. */
  public void registerComponent(String name, Component component) {
    names.put(name, component);
  }

  /** The component of that name on this screen (the screen itself by its own name), or null. */
  public Component findComponent(String name) {
    return name != null && name.equals(formName) ? this : names.get(name);
  }

  // ---- events ----

  public void registerEvent(Component component, String eventName, EventHandler handler) {
    Map<String, EventHandler> events = handlers.get(component);
    if (events == null) {
      events = new HashMap<>();
      handlers.put(component, events);
    }
    events.put(eventName, handler);
  }

  boolean dispatchEvent(Component component, String eventName, Object[] args) {
    Map<String, EventHandler> events = handlers.get(component);
    EventHandler handler = events == null ? null : events.get(eventName);
    if (handler == null) {
      return false;
    }
    handler.handle(args);
    return true;
  }

  /** Raises the Screen's ErrorOccurred; the message is the arguments, or the number alone. */
  public void dispatchErrorOccurredEvent(Component component, String functionName, int errorNumber,
      Object... messageArgs) {
    // Arguments are joined with spaces here, while App Inventor's Form formats them into the
    // message text it keeps for the error number.
    StringBuilder message = new StringBuilder();
    for (Object arg : messageArgs) {
      if (message.length() > 0) message.append(' ');
      message.append(arg);
    }
    if (message.length() == 0) message.append("Error ").append(errorNumber);
    if (!EventDispatcher.dispatchEvent(this, "ErrorOccurred", component, functionName, errorNumber,
        message.toString())) {
      Log.e(LOG_TAG, functionName + " " + errorNumber + ": " + message);
    }
  }

  /** Raises the Screen's PermissionDenied. */
  public void dispatchPermissionDeniedEvent(Component component, String functionName,
      String permissionName) {
    if (!EventDispatcher.dispatchEvent(this, "PermissionDenied", component, functionName,
        permissionName)) {
      Log.e(LOG_TAG, functionName + " needs " + permissionName);
    }
  }

  // ---- lifecycle ----

  public void registerForOnResume(OnResumeListener listener) {
    onResume.add(listener);
  }

  public void registerForOnPause(OnPauseListener listener) {
    onPause.add(listener);
  }

  public void registerForOnStop(OnStopListener listener) {
    onStop.add(listener);
  }

  public void registerForOnDestroy(OnDestroyListener listener) {
    onDestroy.add(listener);
  }

  public void registerForOnNewIntent(OnNewIntentListener listener) {
    onNewIntent.add(listener);
  }

  public void registerForOnClear(OnClearListener listener) {
    onClear.add(listener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (OnResumeListener l : new ArrayList<>(onResume)) l.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    for (OnPauseListener l : new ArrayList<>(onPause)) l.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    for (OnStopListener l : new ArrayList<>(onStop)) l.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    for (OnDestroyListener l : new ArrayList<>(onDestroy)) l.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (OnNewIntentListener l : new ArrayList<>(onNewIntent)) l.onNewIntent(intent);
  }

  /** Removes the screen's components, as the live companion does before it reloads a screen. */
  public void clear() {
    for (OnClearListener l : new ArrayList<>(onClear)) l.onClear();
    onClear.clear();
    handlers.clear();
    names.clear();
    root.removeAllViews();
  }

  // ---- activity results ----

  /** Returns the request code to start an activity with; its result goes to the listener. */
  public int registerForActivityResult(ActivityResultListener listener) {
    int code = nextRequestCode++;
    resultListeners.put(code, listener);
    return code;
  }

  public void unregisterForActivityResult(ActivityResultListener listener) {
    resultListeners.values().removeIf(l -> l == listener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ActivityResultListener listener = resultListeners.get(requestCode);
    if (listener != null) {
      listener.resultReturned(requestCode, resultCode, data);
    }
  }

  // ---- permissions ----

  public boolean isDeniedPermission(String permission) {
    return checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
  }

  /** Answers at once when the permission is held, else asks the user. */
  public void askPermission(String permission, PermissionResultHandler handler) {
    if (!isDeniedPermission(permission)) {
      handler.HandlePermissionResponse(permission, true);
      return;
    }
    request(handler, permission);
  }

  /** Calls onGranted at once when every permission is held, else asks for the missing ones. */
  public void askPermission(BulkPermissionRequest request) {
    List<String> missing = new ArrayList<>();
    for (String permission : request.getPermissions()) {
      if (isDeniedPermission(permission)) missing.add(permission);
    }
    if (missing.isEmpty()) {
      request.onGranted();
      return;
    }
    request(request, missing.toArray(new String[0]));
  }

  private void request(Object request, String... permissions) {
    int code = nextRequestCode++;
    permissionRequests.put(code, request);
    askedPermissions.put(code, permissions);
    requestPermissions(permissions, code);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    Object request = permissionRequests.remove(requestCode);
    String[] asked = askedPermissions.remove(requestCode);
    if (permissions.length == 0 && asked != null) {
      // An interrupted or overlapped request is answered with empty arrays: nothing was granted.
      permissions = asked;
    }
    if (request instanceof PermissionResultHandler) {
      boolean granted = grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      ((PermissionResultHandler) request).HandlePermissionResponse(permissions[0], granted);
    } else if (request instanceof BulkPermissionRequest) {
      List<String> denied = new ArrayList<>();
      for (int i = 0; i < permissions.length; i++) {
        if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          denied.add(permissions[i]);
        }
      }
      BulkPermissionRequest bulk = (BulkPermissionRequest) request;
      if (denied.isEmpty()) {
        bulk.onGranted();
      } else {
        bulk.onDenied(denied.toArray(new String[0]));
      }
    }
  }

  // ---- device and assets ----

  public float deviceDensity() {
    return getResources().getDisplayMetrics().density;
  }

  public boolean isDarkTheme() {
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  public InputStream openAsset(String name) throws IOException {
    return getAssets().open(name);
  }

  /** The URL a WebView loads an extension's packaged asset from. */
  public String getAssetPathForExtension(Component component, String asset)
      throws FileNotFoundException {
    // The component argument is ignored here, while App Inventor's Form looks the asset up under
    // the extension's own asset folder.
    try {
      openAsset(asset).close();
    } catch (IOException e) {
      throw new FileNotFoundException(asset);
    }
    return "file:///android_asset/" + asset;
  }
}
