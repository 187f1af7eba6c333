/*
 * Drives ScheduledTask through Robolectric's alarm manager. A once task is scheduled and its alarm
 * fired; the receiver must then raise Fired on the screen and drop the id. A daily task whose
 * stored next time is moved into the past must fire as missed on a boot broadcast and be
 * rescheduled; the test edits that time through the receiver's load and save of a JSON store keyed
 * by screen name and id. A second test checks that two reminders asked for before notification
 * permission is answered both stay scheduled while PermissionDenied is raised.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import testsupport.TestScreen;
import testsupport.ScreenTest;

public class ScheduledTaskTest extends ScreenTest {

  @Test
  public void alarmReachesTheReceiverAndFiresOnTheScreen() throws Exception {
    ScheduledTask task = new ScheduledTask(screen);
    screen.listen(task, "Fired");
    Calendar at = Calendar.getInstance();
    at.add(Calendar.MINUTE, 5);
    task.ScheduleOnce(1, at);
    assertEquals("[1]", task.ScheduledIds().toString());

    ShadowAlarmManager alarms =
        shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // The pending alarm must trigger at exactly the requested instant, five minutes ahead.
    assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
    alarms.fireAlarm(alarm);
    TestScreen.Event fired = await("Fired");
    assertEquals(1, fired.arg(0));
    // The second Fired argument is false for an on-time firing and true for a missed one.
    assertEquals(false, fired.arg(1));
    assertEquals("[]", task.ScheduledIds().toString());   // a once task is done

    // a daily task whose time passed while the phone was off fires as missed at boot, then is
    // set for its next time
    task.ScheduleDaily(2, 8, 30);
    JSONObject all = ScheduledTaskReceiver.load(screen);
    // Setting next to one minute ago in the saved record makes the task overdue when the boot
    // broadcast is handled.
    all.getJSONObject("TestScreen#2").put("next", System.currentTimeMillis() - 60000);
    ScheduledTaskReceiver.save(screen, all);
    screen.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    // Index 1 is the second Fired event overall, after the once task's.
    TestScreen.Event missed = events("Fired").get(1);
    assertEquals(2, missed.arg(0));
    assertEquals(true, missed.arg(1));
    assertTrue(task.NextTime(2) > System.currentTimeMillis());

    // A once task for the current instant is not in the future, so ScheduleOnce reports an error
    // instead.
    task.ScheduleOnce(3, Calendar.getInstance());
    assertEquals("ScheduleOnce", await("ErrorOccurred").arg(1));
  }

  @Test
  public void twoRemindersBeforeThePermissionIsAnsweredAreDenied() {
    ScheduledTask task = new ScheduledTask(screen);
    task.NotificationTitle("Reminder");
    task.ScheduleDaily(1, 8, 0);
    // the second request overlaps the first: Android answers it at once with empty arrays
    task.ScheduleDaily(2, 9, 0);
    TestScreen.Event denied = await("PermissionDenied");
    assertEquals("Schedule", denied.arg(1));
    assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, denied.arg(2));
    // Both ids remain listed even though permission was denied.
    assertEquals("[1, 2]", task.ScheduledIds().toString());
  }
}
