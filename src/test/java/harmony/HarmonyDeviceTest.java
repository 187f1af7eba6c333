/*
 * Robolectric tests for the harmony components DeviceDiscovery, DevicePicker, DistributedData,
 * ServiceWidget and ScreenCast, each driven through its blocks and checked through the events
 * ScreenTest records. Discovery and sessions use real sockets, so before each test the discovery
 * address is set to the loopback broadcast and the shared KNOWN registry is cleared, which keeps
 * devices found in one test out of the next. Two components in one process act as two devices
 * because ANDROID_ID is changed between their Initialize calls. Steps that depend on network
 * timing poll with sleeps for up to ten seconds.
 */
package harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.time.Duration;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import testsupport.ScreenTest;

public class HarmonyDeviceTest extends ScreenTest {
  private DeviceDiscovery a;
  private DeviceDiscovery b;

  @Before
  public void loopbackOnly() {
    System.setProperty("harmony.discovery.address", "127.255.255.255");
    DeviceDiscovery.KNOWN.clear();
  }

  @After
  public void stop() {
    if (a != null) a.StopDiscovery();
    if (b != null) b.StopDiscovery();
  }

  /**
   * Sets the secure ANDROID_ID that the next Initialize takes as its local device id, as the
   * "device-a" assertion on LocalDeviceId shows.
   */
  private void deviceId(String id) {
    Settings.Secure.putString(screen.getContentResolver(), Settings.Secure.ANDROID_ID, id);
  }

  /** Two discoveries, each as another device, that have found each other. */
  private void twoDevices() {
    a = new DeviceDiscovery(screen);
    b = new DeviceDiscovery(screen);
    // Events are recorded for a only, so the awaits in tests that call this helper see what a
    // observed about b.
    screen.listen(a, "Initialized", "DeviceDiscovered", "DeviceStateChanged", "DeviceBound",
        "DeviceUnbound", "Error", "DiscoveryFailed");
    deviceId("device-a");
    a.Initialize();
    deviceId("device-b");
    b.Initialize();
    a.StartDiscovery();
    b.StartDiscovery();
  }

  @Test
  public void discoveryFindsBindsAndLosesAnotherDevice() throws Exception {
    // A discovery that was never initialized does not start: it stays off and reports one Error.
    DeviceDiscovery early = new DeviceDiscovery(screen);
    screen.listen(early, "Error");
    early.StartDiscovery();
    assertFalse(early.IsDiscovering());
    assertEquals(1, events("Error").size());

    twoDevices();
    await("Initialized");
    assertEquals("device-a", a.LocalDeviceId());
    assertFalse(a.LocalNetworkId().isEmpty());
    assertEquals("phone", a.LocalDeviceType());
    // DeviceDiscovered carries the found device as a JSON string. With only a and b on loopback,
    // that device is b.
    JSONObject found = new JSONObject((String) await("DeviceDiscovered").arg(0));
    assertEquals("device-b", found.getString("deviceId"));
    assertEquals(b.LocalNetworkId(), found.getString("networkId"));
    assertEquals(1, a.DiscoveredDeviceCount());
    assertEquals("device-b", new JSONArray(a.GetDiscoveredDevices()).getJSONObject(0).getString("deviceId"));
    // GetDeviceInfo counts from 1, so index 1 is b. Index 2 is past the end and gives "{}" instead
    // of raising an error.
    assertEquals("device-b", new JSONObject(a.GetDeviceInfo(1)).getString("deviceId"));
    assertEquals(b.LocalDeviceName(), a.GetRemoteDeviceName("device-b"));
    assertEquals("{}", a.GetDeviceInfo(2));

    a.BindDevice("device-b");
    assertEquals("device-b", await("DeviceBound").arg(0));
    assertTrue(new JSONObject(a.GetDeviceInfo(1)).getBoolean("bound"));
    a.UnbindDevice("device-b");
    assertEquals("device-b", await("DeviceUnbound").arg(0));
    // Binding an id that was never discovered raises an Error. The expected count of 3 also
    // includes the early discovery's Error.
    a.BindDevice("nobody");
    assertEquals(3, events("Error").size());

    b.StopDiscovery();
    // b's StopDiscovery makes a report b offline at once. The action is the event's second
    // argument, and b stays in a's device list.
    TestEvent offline = new TestEvent(await("DeviceStateChanged"));
    assertEquals("offline", offline.action);
    assertEquals(1, a.DiscoveredDeviceCount());
    // the goodbye ends b's wait for expiry: no second offline follows when it would have expired
    Thread.sleep(6500);
    idle();
    assertEquals(1, events("DeviceStateChanged").size());

    DeviceDiscovery third = new DeviceDiscovery(screen);
    screen.listen(third, "DiscoveryFailed");
    third.Initialize();
    // Names under the reserved .invalid domain never resolve, so sending fails and the discovery
    // reports DiscoveryFailed.
    System.setProperty("harmony.discovery.address", "no-such-host.invalid");
    third.StartDiscovery();
    await("DiscoveryFailed");
    System.setProperty("harmony.discovery.address", "127.255.255.255");
  }

  private static final class TestEvent {
    final String action;

    TestEvent(testsupport.TestScreen.Event e) {
      // The action of a DeviceStateChanged event is its second argument.
      action = (String) e.arg(1);
    }
  }

  @Test
  public void pickerShowsTheDiscoveredDevicesAndTracksTheSelection() throws Exception {
    twoDevices();
    await("DeviceDiscovered");
    DevicePicker picker = new DevicePicker(screen);
    screen.listen(picker, "PickerShown", "DeviceSelected", "DeviceUnselected", "StateUpdated",
        "SelectedDeviceOffline");
    // BusinessDesc becomes the dialog title, as the assertion below checks.
    picker.BusinessDesc("投到");
    picker.ShowPicker();
    await("PickerShown");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("投到", shadowOf(dialog).getTitle().toString());
    int index = -1;
    CharSequence[] items = shadowOf(dialog).getItems();
    // b's row is found by its remote name. index stays -1 if that name is missing.
    for (int i = 0; i < items.length; i++) {
      if (items[i].toString().equals(a.GetRemoteDeviceName("device-b"))) index = i;
    }
    shadowOf(dialog).clickOnItem(index);
    assertEquals("device-b", new JSONObject((String) await("DeviceSelected").arg(0)).getString("deviceId"));
    assertEquals("device-b", picker.SelectedDeviceId());

    // UpdateState takes the network id, not the device id. State 1 gives StateUpdated carrying the
    // description, and state 0 for the selected device gives SelectedDeviceOffline.
    picker.UpdateState(b.LocalNetworkId(), 1, "ready");
    assertEquals("ready", new JSONObject((String) await("StateUpdated").arg(0)).getString("desc"));
    picker.UpdateState(b.LocalNetworkId(), 0, "gone");
    assertEquals("device-b", new JSONObject((String) await("SelectedDeviceOffline").arg(0)).getString("deviceId"));

    picker.ShowPicker();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // The negative button's click is handled through the main looper, so idle() runs before
    // DeviceUnselected is looked for.
    idle();
    assertEquals("device-b", new JSONObject((String) await("DeviceUnselected").arg(0)).getString("deviceId"));
    picker.ShowPicker();
    // Release dismisses a picker dialog that is still showing.
    picker.Release();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void distributedDataKeepsEntriesAndSyncsThemToAnotherDevice() throws Exception {
    twoDevices();
    await("DeviceDiscovered");
    DistributedData early = new DistributedData(screen);
    screen.listen(early, "Error");
    // Put before Initialize only raises an Error.
    early.Put("k", "v");
    assertEquals(1, events("Error").size());

    // Each store takes the ANDROID_ID current at its creation or initialization, so db later
    // reports "device-b".
    deviceId("device-a");
    DistributedData da = new DistributedData(screen);
    da.Initialize("notes");
    deviceId("device-b");
    DistributedData db = new DistributedData(screen);
    screen.listen(db, "StoreOpened", "DataChanged", "ObjectChanged");
    screen.listen(da, "SyncComplete", "SyncStatusChanged", "Error", "ObjectChanged");
    db.Initialize("notes");
    await("StoreOpened");
    assertEquals("device-b", db.LocalDeviceId());

    da.Put("title", "hello");
    da.Put("gone", "x");
    da.Delete("gone");
    assertEquals("hello", da.Get("title"));
    // A deleted key reads back as "", and GetEntries lists only the entries that remain.
    assertEquals("", da.Get("gone"));
    assertEquals("{\"title\":\"hello\"}", da.GetEntries());
    // db sees nothing of a's entries until a sync.
    assertEquals("", db.Get("title"));

    da.SyncToDevice("device-b");
    assertEquals("device-b", new JSONObject((String) await("SyncComplete").arg(0)).getString("deviceId"));
    assertEquals("title", waitFor(db, "DataChanged").arg(0));
    assertEquals("hello", db.Get("title"));

    da.SyncToDevice("unknown");
    da.SyncEnabled(false);
    da.SyncToDevice("device-b");
    // The three Errors come from the early Put, the unknown device and the sync made while syncing
    // was disabled.
    assertEquals(3, events("Error").size());
    da.SyncEnabled(true);

    db.JoinSession("s1");
    da.JoinSession("s1");
    // Joining a session connects over the network in the background, so the test polls until both
    // sides count a peer.
    long end = System.currentTimeMillis() + 10000;
    while ((da.ConnectedDeviceCount() == 0 || db.ConnectedDeviceCount() == 0)
        && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertEquals(1, da.ConnectedDeviceCount());
    da.CreateSyncObject("score", "1");
    da.SetObjectValue("score", "2");
    // "missing" was never created. Setting it must leave "score" untouched.
    da.SetObjectValue("missing", "0");
    assertEquals("2", da.GetObjectValue("score"));
    end = System.currentTimeMillis() + 10000;
    while (!"2".equals(db.GetObjectValue("score")) && System.currentTimeMillis() < end) {
      // idle() runs between checks so that whatever the main looper has queued for db can apply.
      idle();
      Thread.sleep(10);
    }
    assertEquals("2", db.GetObjectValue("score"));
    // No SyncToDevice follows: while in a session, a Put reaches db by itself.
    da.Put("auto", "yes");
    end = System.currentTimeMillis() + 10000;
    while (!"yes".equals(db.Get("auto")) && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertEquals("yes", db.Get("auto"));
    da.LeaveSession();
    assertEquals(0, da.ConnectedDeviceCount());
  }

  /**
   * Polls for up to ten seconds, running the main looper each round, for the first event of this
   * name sent by this very component. The identity check tells da's events from db's, since both
   * are listened to under the name ObjectChanged.
   */
  private testsupport.TestScreen.Event waitFor(Object component, String name) {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      idle();
      for (testsupport.TestScreen.Event e : events(name)) {
        if (e.component == component) return e;
      }
    }
    throw new AssertionError("no " + name);
  }

  @Test
  public void serviceWidgetKeepsCardsUpdatesAndRefreshesThem() throws Exception {
    ServiceWidget widget = new ServiceWidget(screen);
    screen.listen(widget, "WidgetUpdated", "Error");
    widget.WidgetName("weather");
    widget.RegisterFormId("f1");
    widget.RegisterFormId("f2");
    // Registering f1 a second time adds no card, so the count stays 2.
    widget.RegisterFormId("f1");
    assertEquals(2, widget.RegisteredWidgetCount());
    // Each of the two registered cards is updated, which gives two WidgetUpdated events.
    widget.UpdateWidget("{\"temp\":20}");
    assertEquals(2, events("WidgetUpdated").size());
    // Of f2 and f9, only f2 is registered, so one more update brings the total to 3.
    widget.UpdateWidgets("[\"f2\",\"f9\"]", "{\"temp\":21}");
    assertEquals(3, events("WidgetUpdated").size());
    widget.UpdateWidgets("nope", "{}");
    widget.UpdateWidget("{bad");
    assertEquals(3, events("Error").size());
    JSONArray all = new JSONArray(widget.GetAllWidgetInfo());
    // f1 kept the first data (temp 20) and f2 got the second (temp 21).
    assertEquals(20, all.getJSONObject(0).getJSONObject("data").getInt("temp"));
    assertEquals(21, all.getJSONObject(1).getJSONObject("data").getInt("temp"));
    assertEquals(2, new JSONArray(widget.GetWidgetsByModule("weather")).length());
    assertEquals("[]", widget.GetWidgetsByModule("other"));
    widget.UnregisterFormId("f1");
    assertEquals("[\"f2\"]", widget.GetRegisteredFormIds());

    Calendar soon = Calendar.getInstance();
    soon.add(Calendar.MINUTE, 2);
    // The refresh is set for two minutes from now. Idling three minutes fires it once for the one
    // card left (f2), so 3 + 1 = 4.
    widget.SetRefreshTime(String.format("%02d:%02d", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    assertEquals(4, events("WidgetUpdated").size());
    widget.UpdateEnabled(false);
    // 25 hours covers a full daily cycle, and no refresh happens while updates are disabled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
    assertEquals(4, events("WidgetUpdated").size());
    widget.SetRefreshTime("ab:cd");
    assertEquals(4, events("Error").size());
    widget.SetRefreshTime("8点半");
    // Error arguments are counted from 0, so index 4 is the fifth Error, the one from "8点半".
    assertEquals("刷新时间格式应为 HH:MM：8点半", events("Error").get(4).arg(0));
    widget.SetRefreshTime("");
    assertEquals(5, events("Error").size());
    widget.UpdateEnabled(true);
    // The refresh is armed again with updates on, so the unchanged count after the screen is
    // destroyed shows that destruction stops it.
    widget.SetRefreshTime("08:00");
    controller.pause().stop().destroy(); // a closed screen gets no more refreshes
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
    assertEquals(4, events("WidgetUpdated").size());
  }

  @Test
  public void screenCastRunsAMediaSession() throws Exception {
    ScreenCast cast = new ScreenCast(screen);
    screen.listen(cast, "SessionCreated", "MediaMetadataChanged", "SessionActivated",
        "CastDeviceChanged", "PlaybackStateChanged", "CastError", "SessionDestroyed");
    // Activating before CreateSession is a CastError.
    cast.ActivateSession();
    assertEquals(1, events("CastError").size());
    cast.CreateSession();
    await("SessionCreated");
    Uri media = Uri.parse("file:///sdcard/song.mp3");
    // The media is registered with a 1000 ms duration and no preparation delay, so the shadow
    // player can play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, media), new ShadowMediaPlayer.MediaInfo(1000, 0));
    cast.SetMediaMetadata("Song", "Singer", media.toString());
    await("MediaMetadataChanged");
    // Playback before the session is activated is the second CastError.
    cast.StartCastPlayback();
    assertEquals(2, events("CastError").size());
    cast.ActivateSession();
    await("SessionActivated");
    assertTrue(cast.SessionActive());
    assertFalse(cast.CastDeviceName().isEmpty());
    assertEquals(cast.CastDeviceName(), new JSONObject(cast.GetOutputDevice()).getString("deviceName"));
    await("CastDeviceChanged");
    // "play" returns the resulting state, while "next" only reports "sent".
    assertEquals("playing", cast.SendCastCommand("play"));
    assertEquals("playing", cast.PlaybackState());
    assertEquals("sent", cast.SendCastCommand("next"));
    // Two seconds outlast the 1000 ms song, so the player completes and the state becomes
    // "stopped".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the song plays to its end
    assertEquals("stopped", cast.PlaybackState());
    cast.StopCastPlayback();
    assertEquals(2, events("PlaybackStateChanged").size());

    // a failed start has stopped what was playing; a new session stops playback and is inactive
    cast.StartCastPlayback();
    // This URI has no registered media info, so starting it fails with the "无法播放媒体" CastError.
    cast.SetMediaMetadata("Gone", "", "file:///sdcard/none.mp3");
    cast.StartCastPlayback();
    assertTrue(events("CastError").get(2).arg(0).toString().startsWith("无法播放媒体"));
    assertEquals("stopped", cast.PlaybackState());
    assertEquals(4, events("PlaybackStateChanged").size());
    cast.SetMediaMetadata("Song", "Singer", media.toString());
    cast.StartCastPlayback();
    // Creating a session while playing stops playback and leaves the new session inactive.
    cast.CreateSession();
    assertEquals("stopped", cast.PlaybackState());
    assertFalse(cast.SessionActive());
    cast.StartCastPlayback();
    assertEquals("投屏会话未激活", events("CastError").get(3).arg(0));
    // An empty command returns "" and raises a CastError.
    assertEquals("", cast.SendCastCommand(""));
    assertEquals("命令不能为空", events("CastError").get(4).arg(0));
    // Destroying the activity ends the session, which is reported as SessionDestroyed.
    controller.pause().stop().destroy();
    await("SessionDestroyed");
  }
}
