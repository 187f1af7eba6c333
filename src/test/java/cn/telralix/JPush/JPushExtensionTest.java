/*
 * Drives the push extension through its lifecycle on a test screen. Calls made before Initialize
 * must give neutral answers and raise no events. After Initialize with an app key, OnConnected
 * must carry a non-empty registration ID that GetRegistrationID repeats. Alias and tag results,
 * the stop/resume flag, and broadcasts sent to the receiver class are then checked through the
 * events they raise.
 */
package cn.telralix.JPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import cn.jpush.android.service.JPushMessageReceiver;
import com.google.appinventor.components.runtime.util.YailList;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class JPushExtensionTest extends ScreenTest {

  /**
   * Extras come as key, value pairs, so callers must pass an even count because extras[i + 1] is
   * read for each key; for example ("message", "hello", "k", "v") gives the extras message=hello
   * and k=v.
   */
  private void push(String action, String... extras) {
    // setClass makes the intent explicit, so the broadcast is delivered to JPushReceiver by class.
    Intent intent = new Intent(action).setClass(screen, JPushReceiver.class);
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    screen.sendBroadcast(intent);
  }

  @Test
  public void initializeConnectsAndAnswersAliasTagsAndPushes() throws Exception {
    JPushExtension push = new JPushExtension(screen);
    screen.listen(push, "OnConnected", "OnAliasSet", "OnTagSet", "OnMessageReceived",
        "OnNotificationReceived", "OnNotificationOpened");
    // before Initialize every function is refused with a neutral value
    assertEquals("", push.GetRegistrationID());
    push.SetAlias("alice");
    // idle lets pending work run, so a SetAlias that had gone through would have raised OnAliasSet
    // by now; the empty list shows it was refused.
    idle();
    assertTrue(events("OnAliasSet").isEmpty());

    push.AppKey("0123456789abcdef01234567");
    push.Initialize();
    String registrationId = (String) await("OnConnected").arg(0);
    assertFalse(registrationId.isEmpty());
    assertEquals(registrationId, push.GetRegistrationID());

    // The tag list holds a duplicate "vip" and the number 3. The check only requires both values
    // to appear in the reported tags, so it does not pin down duplicate removal or order.
    push.SetAliasAndTags("alice", YailList.makeList(Arrays.asList("vip", 3, "vip")));
    TestScreen.Event alias = await("OnAliasSet");
    assertEquals(0, alias.arg(0));
    assertEquals("alice", alias.arg(1));
    TestScreen.Event tags = await("OnTagSet");
    assertEquals(0, tags.arg(0));
    assertTrue(tags.arg(1).toString().contains("vip") && tags.arg(1).toString().contains("3"));

    push.StopPush();
    assertTrue(push.IsPushStopped());
    push.ResumePush();
    assertFalse(push.IsPushStopped());

    // Extras other than "message" (here k=v) are expected back as a JSON object string in the
    // second event argument.
    push(JPushMessageReceiver.ACTION_MESSAGE_RECEIVED, "message", "hello", "k", "v");
    TestScreen.Event message = await("OnMessageReceived");
    assertEquals("hello", message.arg(0));
    assertEquals("v", new JSONObject((String) message.arg(1)).getString("k"));
    // With only a title extra, the second argument of OnNotificationOpened is expected to be the
    // empty string.
    push(JPushMessageReceiver.ACTION_NOTIFICATION_OPENED, "n_title", "Title");
    TestScreen.Event opened = await("OnNotificationOpened");
    assertEquals("Title", opened.arg(0));
    assertEquals("", opened.arg(1));
  }
}
