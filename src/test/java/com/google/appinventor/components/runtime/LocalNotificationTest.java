/*
 * Tests LocalNotification through Robolectric's notification manager. Nothing is posted until the
 * notification permission is granted. The tests cover plain, image, progress and button
 * notifications, and taps coming back as events. A media notification's play and pause buttons
 * drive a bound Player while a foreground MediaNotificationService runs. Pending intents are fired
 * by hand to stand for user taps.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import com.google.appinventor.components.runtime.util.YailList;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import testsupport.ScreenTest;

public class LocalNotificationTest extends ScreenTest {

  private ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) screen.getSystemService(NotificationManager.class));
  }

  /**
   * Grants the notification permission to the application, so Show posts without asking.
   */
  private void grant() {
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test
  public void postsNotificationsOnceAllowed() {
    LocalNotification note = new LocalNotification(screen);
    note.Show(1, "Hi", "first");
    // Show asked for the permission. Answering with a denial has to fire PermissionDenied naming
    // Show and post nothing.
    ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Show", await("PermissionDenied").arg(1));
    assertEquals(0, notifications().size());

    grant();
    note.Show(1, "Hi", "first");
    assertEquals("Hi", notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    // A missing image is reported with code 4713, yet the notification is still posted without it.
    note.ShowWithImage(2, "Pic", "text", "/no/such.png");
    assertEquals(4713, events("ErrorOccurred").get(0).arg(2));
    assertTrue(notifications().getNotification(2) != null);
    // A value of 30 out of 100 makes an ongoing progress notification.
    note.ShowProgress(3, "Down", "30%", 30, 100);
    Notification progress = notifications().getNotification(3);
    assertEquals(30, progress.extras.getInt(Notification.EXTRA_PROGRESS));
    assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // A value of 120 exceeds the maximum of 100, and the notification is no longer marked ongoing.
    note.ShowProgress(3, "Down", "done", 120, 100);
    assertEquals(0, notifications().getNotification(3).flags & Notification.FLAG_ONGOING_EVENT);
    note.CancelAll();
    assertEquals(0, notifications().size());
  }

  @Test
  public void buttonsAndTapsComeBackAsEvents() throws Exception {
    grant();
    LocalNotification note = new LocalNotification(screen);
    screen.listen(note, "ButtonClicked", "Clicked");
    // Four labels are given, but only three actions appear on the notification.
    note.ShowWithButtons(4, "Ask", "ok?", YailList.makeList(new Object[] {"Yes", "No", "Later", "Never"}));
    Notification shown = notifications().getNotification(4);
    assertEquals(3, shown.actions.length);
    // Firing the second button's intent has to report notification 4 and label No, then remove the
    // notification.
    shown.actions[1].actionIntent.send();
    idle();
    assertEquals(4, await("ButtonClicked").arg(0));
    assertEquals("No", await("ButtonClicked").arg(1));
    assertNull(notifications().getNotification(4));

    // Delivering the content intent's saved intent to the activity as a new intent reports a tap
    // on notification 4.
    controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
    assertEquals(4, await("Clicked").arg(0));
  }

  @Test
  public void mediaNotificationDrivesTheBoundPlayer() throws Exception {
    grant();
    LocalNotification note = new LocalNotification(screen);
    screen.listen(note, "PlayClicked", "PauseClicked");
    String song = new File(screen.getCacheDir(), "a.mp3").getPath();
    // Registers a 60-second duration for the path so the shadow media player can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
    Player player = new Player(screen);
    player.Source(song);
    note.Player(player);
    note.ShowMedia("Song", "Singer", "");
    Notification media = notifications().getNotification(LocalNotification.MEDIA_NOTIFICATION_ID);
    assertEquals("Song", media.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(3, media.actions.length);
    // The middle action carries the label that fires PlayClicked while the player is stopped.
    assertEquals("播放", media.actions[1].title.toString());

    // ShowMedia started the service. Building the service from that intent and running
    // startCommand has to put it in the foreground under the media notification id.
    MediaNotificationService service = Robolectric.buildService(MediaNotificationService.class,
        shadowOf(screen.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
    assertTrue(MediaNotificationService.running);
    assertEquals(LocalNotification.MEDIA_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());

    // Pressing the middle action starts playback and posts the notification again with the pause
    // label; pressing it a second time pauses.
    media.actions[1].actionIntent.send();
    await("PlayClicked");
    assertTrue(player.IsPlaying());
    media = notifications().getNotification(LocalNotification.MEDIA_NOTIFICATION_ID);
    assertEquals("暂停", media.actions[1].title.toString());
    media.actions[1].actionIntent.send();
    await("PauseClicked");
    assertFalse(player.IsPlaying());

    // Hiding removes the notification and stops the service.
    note.HideMedia();
    assertFalse(note.MediaShowing());
    assertNull(notifications().getNotification(LocalNotification.MEDIA_NOTIFICATION_ID));
    assertEquals(MediaNotificationService.class.getName(),
        shadowOf(screen.getApplication()).getNextStoppedService().getComponent().getClassName());
  }
}
