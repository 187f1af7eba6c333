/*
 * Checks AgoraRTC's error paths without a working call. JoinChannel reports an error for a blank
 * channel name, then another for a missing AppId, and with an AppId set it reports the failure to
 * create the engine. Separate tests set the video view containers before any call, and check that
 * showing a remote view and leaving the channel raise the expected error and state events.
 */
package cn.telralix.AgoraRTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.appinventor.components.runtime.HVArrangement;
import org.junit.Before;
import org.junit.Test;
import testsupport.ScreenTest;

public class AgoraRTCTest extends ScreenTest {
  private AgoraRTC rtc;

  @Before
  public void create() {
    rtc = new AgoraRTC(screen);
    // Only these events are listened for, so await and events in the tests can see only them.
    screen.listen(rtc, "ErrorOccurred", "CallStateChanged", "EngineInitialized", "JoinedChannel");
  }

  @Test
  public void joinChannelChecksBeforeTheEngine() {
    rtc.JoinChannel("  ", "", 0);
    assertEquals(-1, await("ErrorOccurred").arg(0));
    // Events are cleared so that the next await reads the error raised by the following call, not
    // the earlier one.
    screen.events.clear();
    rtc.JoinChannel("room", "", 0);
    // The channel name is valid but AppId is still unset, and that call yields -4.
    assertEquals(-4, await("ErrorOccurred").arg(0));

    // the native engine can't load here: creating it fails, is reported, and no permission is asked
    screen.events.clear();
    // The AppId is padded with spaces, so the call goes past the missing-AppId check while the
    // value still carries whitespace.
    rtc.AppId(" app-id ");
    rtc.JoinChannel("room", "", 0);
    assertEquals(-5, await("ErrorOccurred").arg(0));
    assertEquals("initializing", events("CallStateChanged").get(0).arg(0));
    assertTrue(events("EngineInitialized").isEmpty());
    assertNull(shadowOf(screen).getLastRequestedPermission());
  }

  @Test
  public void videoViewsWaitForTheCall() {
    HVArrangement local = new HVArrangement(screen, LinearLayout.VERTICAL);
    HVArrangement remote = new HVArrangement(screen, LinearLayout.VERTICAL);
    rtc.LocalVideoView(local);
    rtc.RemoteVideoView(remote);
    rtc.ShowRemoteVideo(0);
    // With no call joined, ShowRemoteVideo(0) raises error -3.
    assertEquals(-3, await("ErrorOccurred").arg(0));
    rtc.ShowRemoteVideo(42);
    // each still holds only its own inner layout
    assertEquals(1, ((ViewGroup) local.getView()).getChildCount());
    assertEquals(1, ((ViewGroup) remote.getView()).getChildCount());
    rtc.LeaveChannel();
    // LeaveChannel with no active call still reports the "left" state.
    assertEquals("left", await("CallStateChanged").arg(0));
  }
}
