/*
 * Posts Android notifications for a non-visible App Inventor component. Plain, big-picture, button
 * and progress notifications share one builder that sets channel, icons, color and a tap intent
 * carrying the notification id, and every post passes a permission check before
 * NotificationManager.notify. Taps come back as a new or launch intent, which raises Clicked, or
 * as a broadcast to a receiver registered at construction, which raises ButtonClicked. A media
 * notification on a fixed id is rebuilt whole from fields on each change, backed by a MediaSession
 * and a foreground service, and kept in line with a bound Player by a one-second poll.
 */
package com.google.appinventor.components.runtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.annotations.UsesServices;
import com.google.appinventor.components.annotations.androidmanifest.ServiceElement;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.IOException;

/**
 * Listens for new intents to catch taps while the screen is alive, and for destroy and clear so
 * receivers, the media poll, the service and the session are torn down with the form.
 */
@DesignerComponent(version = 1,
    category = ComponentCategory.UIENHANCE,
    description = "本地通知：在手机通知栏发通知——普通通知、大图通知、进度通知"
        + "（下载/上传进度）、带按钮的通知，用户点击通知回到 App 并触发事件。"
        + "每条通知用一个序号区分，同序号再发会更新原通知。"
        + "还能显示媒体通知：通知栏和锁屏的播放控制（歌曲名、歌手、封面、"
        + "上一首/播放暂停/下一首，耳机和蓝牙按键也能控制），显示期间 App 退到后台也能继续播放，"
        + "配合「音频播放器」使用。",
    helpUrl = "https://docs.example/reference/components/uienhance.html#LocalNotification",
    iconName = "images/localNotification.png",
    nonVisible = true)
@SimpleObject
@UsesPermissions(permissionNames = "android.permission.POST_NOTIFICATIONS")
public class LocalNotification extends AndroidNonvisibleComponent
    implements Component, OnNewIntentListener, OnDestroyListener, OnClearListener {

  // Channel ids, action names and intent extras.
  static final String EXTRA_ID = "ai2_notification_id";
  static final String EXTRA_BUTTON = "ai2_notification_button";
  /**
   * Carries one of ACTION_PLAY_PAUSE, ACTION_PREVIOUS or ACTION_NEXT to mediaReceiver, which
   * passes it to handleMediaAction.
   */
  static final String EXTRA_ACTION = "ai2_media_action";
  static final String ACTION_PLAY_PAUSE = "playPause";
  static final String ACTION_PREVIOUS = "previous";
  static final String ACTION_NEXT = "next";
  static final String CHANNEL_ID = "ai2_local_notification";
  static final String MEDIA_CHANNEL_ID = "ai2_media_notification";
  /**
   * Used for notify, cancel and the foreground service, and as the base for the media
   * PendingIntent request codes, so ordinary ids passed to Show and the like should avoid it.
   */
  static final int MEDIA_NOTIFICATION_ID = 19790; // a single media-notification slot
  // A normal Notification shows at most 3 action buttons, so cap the labels passed to
  // ShowWithButtons to this many.
  static final int MAX_BUTTONS = 3;

  private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
  private static final int RECEIVER_NOT_EXPORTED = 0x4; // Context.RECEIVER_NOT_EXPORTED

  /**
   * Shared by every post and cancel, including the cancel inside buttonReceiver.
   */
  private final NotificationManager manager;
  /**
   * The three action strings are prefixed with the package name, so the filters and intents of one
   * App never match another App's broadcasts.
   */
  private final String clickAction;
  private final String buttonAction;
  private final String mediaAction;
  private final BroadcastReceiver buttonReceiver;
  private final BroadcastReceiver mediaReceiver;

  /**
   * Empty means applySmallIcon falls back to the system reminder icon.
   */
  private String smallIcon = "";
  /**
   * Zero, the designer default, means no accent color; both builders skip setColor in that case.
   */
  private int color = 0;
  /**
   * mediaReceiver is registered lazily on the first ShowMedia, so onDestroy only unregisters it
   * when this is true.
   */
  private boolean mediaReceiverRegistered = false;

  // Media-notification state.
  private boolean mediaShowing = false;
  /**
   * Drives the play/pause icon, the ongoing flag and the session state in buildMedia; follow and
   * SetPlaying update it.
   */
  private boolean playing = false;
  private boolean showPrevNext = true;
  private String mediaTitle = "";
  private String mediaArtist = "";
  private String mediaCover = "";
  private Player player; // the bound audio player (designer property)
  private PlayerControl control; // play/pause target
  /**
   * Held as Object and cast at each use; releaseSession touches it only on API 21+.
   */
  private Object session; // android.media.session.MediaSession (API 21+)

  // Tracks the bound player's play state while the media notification is showing.
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Stops itself once the media notification is hidden or the control is cleared, otherwise polls
   * every second and calls SetPlaying only when the state flips, so the notification is rebuilt
   * only on a change.
   */
  private final Runnable follow = new Runnable() {
    @Override
    public void run() {
      if (!mediaShowing || control == null) {
        return;
      }
      boolean p = control.isPlaying();
      if (p != playing) {
        SetPlaying(p);
      }
      handler.postDelayed(this, 1000);
    }
  };

  public LocalNotification(ComponentContainer container) {
    super(container.$form());
    // NotificationSupport supplies the manager, channels, builders and PendingIntent flags for
    // both notification kinds.
    this.manager = NotificationSupport.manager(form);
    String pkg = form.getPackageName();
    this.clickAction = pkg + ".AI2_NOTIFICATION_CLICK";
    this.buttonAction = pkg + ".AI2_NOTIFICATION_BUTTON";
    this.buttonReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A missing id reads as 0; the notification with that id is then cancelled and reported.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String button = intent.getStringExtra(EXTRA_BUTTON);
        // Tapping an action button does not dismiss its notification by itself, so it is cancelled
        // here before the event fires.
        manager.cancel(id); // action notifications are dismissed by the tap
        ButtonClicked(id, button == null ? "" : button);
      }
    };
    this.mediaAction = pkg + ".AI2_MEDIA_NOTIFICATION";
    this.mediaReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        handleMediaAction(intent.getStringExtra(EXTRA_ACTION));
      }
    };
    // The button receiver is live from construction, unlike the media receiver, so button taps
    // reach ButtonClicked while this component exists.
    register(buttonReceiver, buttonAction);
    form.registerForOnNewIntent(this);
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);

    // A click that launched the App.
    Intent start = form.getIntent();
    // Covers a tap that started the App, where onNewIntent is not called; the action and the id
    // extra must both match.
    if (start != null && clickAction.equals(start.getAction())
        && start.hasExtra(EXTRA_ID)) {
      final int id = start.getIntExtra(EXTRA_ID, 0);
      // With the extra gone, the hasExtra check above fails if another instance later reads the
      // same launch intent.
      start.removeExtra(EXTRA_ID); // don't dispatch it again
      // Posting defers Clicked until after the constructor returns and the main thread is free.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Clicked(id);
        }
      });
    }
  }

  // ==================== Events ====================

  @SimpleEvent(description = "用户点击通知回到 App 时触发，id 是通知序号。")
  public void Clicked(int id) {
    EventDispatcher.dispatchEvent(this, "Clicked", id);
  }

  @SimpleEvent(description = "用户点击通知上的按钮时触发（通知随之收起），id 是通知序号，"
      + "button 是按钮文字。App 已被关掉时点按钮没有反应。")
  public void ButtonClicked(int id, String button) {
    EventDispatcher.dispatchEvent(this, "ButtonClicked", id, button);
  }

  @SimpleEvent(description = "用户点了媒体通知的「播放」（通知栏、锁屏、耳机或蓝牙按键）。")
  public void PlayClicked() {
    EventDispatcher.dispatchEvent(this, "PlayClicked");
  }

  @SimpleEvent(description = "用户点了媒体通知的「暂停」（通知栏、锁屏、耳机或蓝牙按键）。")
  public void PauseClicked() {
    EventDispatcher.dispatchEvent(this, "PauseClicked");
  }

  @SimpleEvent(description = "用户点了媒体通知的「下一首」。")
  public void NextClicked() {
    EventDispatcher.dispatchEvent(this, "NextClicked");
  }

  @SimpleEvent(description = "用户点了媒体通知的「上一首」。")
  public void PreviousClicked() {
    EventDispatcher.dispatchEvent(this, "PreviousClicked");
  }

  // ==================== Functions ====================

  @SimpleFunction(description = "发一条普通通知。文字较长时下拉通知可展开看全。"
      + "同一序号再发会更新原通知。")
  public void Show(int id, String title, String text) {
    // Reusing an id replaces the earlier notification, since NotificationManager keys posts by id.
    post(id, builder(id, title, text));
  }

  @SimpleFunction(description = "发一条带大图的通知（下拉展开后显示图片），图片可以是素材文件名或本地路径。")
  public void ShowWithImage(int id, String title, String text, String image) {
    Notification.Builder b = builder(id, title, text);
    // On a bad path loadBitmap raises an error event and returns null; the notification is then
    // posted without the picture.
    Bitmap bitmap = loadBitmap(image);
    if (bitmap != null && Build.VERSION.SDK_INT >= 16) {
      b.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(text));
    }
    post(id, b);
  }

  @SimpleFunction(description = "发一条带按钮的通知（最多 3 个按钮），"
      + "用户点按钮触发「按钮被点击」。")
  public void ShowWithButtons(int id, String title, String text, YailList buttons) {
    Notification.Builder b = builder(id, title, text);
    // Labels beyond MAX_BUTTONS are ignored; an empty list gives a plain notification.
    Object[] items = buttons.toArray();
    for (int i = 0; i < items.length && i < MAX_BUTTONS; i++) { // at most MAX_BUTTONS per notification
      final String label = items[i].toString();
      Intent intent = new Intent(buttonAction).setPackage(form.getPackageName())
          .putExtra(EXTRA_ID, id).putExtra(EXTRA_BUTTON, label);
      // Each button needs its own request code, because PendingIntents that differ only in extras
      // are treated as the same one; for id 5 the codes are 16, 17 and 18.
      PendingIntent pi = PendingIntent.getBroadcast(form, id * MAX_BUTTONS + i + 1,
          intent, pendingFlags());
      // Below API 16 no buttons are added, yet the notification is still posted.
      if (Build.VERSION.SDK_INT >= 16) {
        b.addAction(0, label, pi);
      }
    }
    post(id, b);
  }

  @SimpleFunction(description = "发或更新一条进度通知（如下载进度）：progress 是当前进度，max 是"
      + "总量；max 为 0 时显示来回滚动的不确定进度。进度没到 max 时通知不能划掉；"
      + "到了 max 变成普通通知。同一序号反复调用即可更新进度。")
  public void ShowProgress(int id, String title, String text, int progress, int max) {
    Notification.Builder b = builder(id, title, text);
    // With max 100, progress 30 shows a 30/100 bar that cannot be swiped; progress 100 or more
    // clears the bar and leaves a normal notification; max 0 or less never counts as done and
    // gives an indeterminate bar.
    boolean done = max > 0 && progress >= max;
    if (done) {
      b.setProgress(0, 0, false); // clear the bar
    } else {
      // Progress is clamped into 0..max, so -5 shows 0 and 150 out of 100 cannot occur here
      // because that case is done.
      b.setProgress(Math.max(0, max), Math.max(0, Math.min(progress, max)), max <= 0);
      b.setOngoing(true);
      b.setAutoCancel(false);
    }
    if (Build.VERSION.SDK_INT >= 20) {
      // Repeated updates of the same id then make no sound or vibration after the first.
      b.setOnlyAlertOnce(true);
    }
    post(id, b);
  }

  @SimpleFunction(description = "收起指定序号的通知。")
  public void Cancel(int id) {
    manager.cancel(id);
  }

  @SimpleFunction(description = "收起本 App 发出的全部通知（媒体通知用「关闭媒体通知」）。")
  public void CancelAll() {
    // cancelAll also removes the media notification, so it is posted again while media is meant to
    // be showing.
    manager.cancelAll();
    if (mediaShowing) {
      postMedia(); // keep the media notification alive
    }
  }

  // ==================== Media notification ====================

  @SimpleFunction(description = "显示或更新媒体通知（通知栏和锁屏的播放控制）："
      + "标题（歌曲名）、歌手、封面图片（素材或路径，可留空）。"
      + "显示期间 App 退到后台也能继续播放。")
  @UsesPermissions({"android.permission.FOREGROUND_SERVICE",
      "android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK"})
  @UsesServices(services = @ServiceElement(name = "com.google.appinventor.components.runtime.MediaNotificationService",
      foregroundServiceType = "mediaPlayback", exported = "false"))
  public void ShowMedia(String title, String artist, String cover) {
    // Null inputs become empty strings; an empty cover makes loadCover return null and the
    // notification shows no art.
    mediaTitle = title == null ? "" : title;
    mediaArtist = artist == null ? "" : artist;
    mediaCover = cover == null ? "" : cover;
    if (!mediaReceiverRegistered) {
      register(mediaReceiver, mediaAction);
      mediaReceiverRegistered = true;
    }
    // Sync with a bound player's real state.
    if (control != null) {
      playing = control.isPlaying();
    }
    boolean wasShowing = mediaShowing;
    mediaShowing = true;
    postMedia();
    // The poll starts only on the first show, so repeated ShowMedia calls to change the title do
    // not stack extra follow runnables; when no control exists yet, bindControl starts it later.
    if (!wasShowing && control != null) {
      handler.postDelayed(follow, 1000);
    }
  }

  @SimpleFunction(description = "设置媒体通知的播放状态：真显示「暂停」按钮（正在播放），"
      + "假显示「播放」按钮。在播放器开始或暂停后调用；设了「播放器」属性时"
      + "自动跟随，不用调用。")
  public void SetPlaying(boolean playing) {
    // The value is kept while hidden, but ShowMedia replaces it with the bound player's state when
    // a player is set.
    this.playing = playing;
    if (mediaShowing) {
      postMedia();
    }
  }

  @SimpleFunction(description = "关闭媒体通知并结束后台保活。")
  public void HideMedia() {
    if (!mediaShowing) {
      return;
    }
    mediaShowing = false;
    // The poll is stopped first so it cannot call SetPlaying and post the notification again after
    // it is cancelled.
    handler.removeCallbacks(follow);
    // Clear any notification the service has pending and stop it before cancelling.
    MediaNotificationService.pending = null;
    // The service is stopped before the cancel, then the session is released so media buttons no
    // longer reach this component.
    form.stopService(new Intent(form, MediaNotificationService.class));
    manager.cancel(MEDIA_NOTIFICATION_ID);
    releaseSession();
  }

  // ==================== Properties ====================

  @DesignerProperty(defaultValue = "", editorType = "asset")
  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "状态栏小图标（素材文件，建议白色透明底的简单图形）；"
          + "留空用系统通知图标。通知里的大图标固定用 App 图标。")
  public void SmallIcon(String path) {
    // Only stored; applySmallIcon reads it on the next build.
    smallIcon = path == null ? "" : path;
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE)
  public String SmallIcon() {
    return smallIcon;
  }

  @DesignerProperty(defaultValue = "&H00000000", editorType = "color")
  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "通知的强调色（小图标、按钮文字等处的颜色）。")
  public void Color(int argb) {
    this.color = argb;
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE)
  public int Color() {
    return color;
  }

  @DesignerProperty(defaultValue = "True", editorType = "boolean")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public void ShowPrevNext(boolean value) {
    // A shown media notification is rebuilt at once so the buttons and compact view match.
    this.showPrevNext = value;
    if (mediaShowing) {
      postMedia();
    }
  }

  @SimpleProperty(description = "媒体通知是否显示「上一首 / 下一首」按钮（默认真）；"
      + "单曲播放、听书可设为假。")
  public boolean ShowPrevNext() {
    return showPrevNext;
  }

  @DesignerProperty(editorType = "component:com.google.appinventor.components.runtime.Player")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public void Player(Player p) {
    // Wraps the Player in a PlayerControl adapter; a null player clears the control and stops the
    // poll.
    this.player = p;
    bindControl(p == null ? null : new PlayerControl() {
      @Override
      public boolean isPlaying() {
        return p.IsPlaying();
      }

      @Override
      public void start() {
        p.Start();
      }

      @Override
      public void pause() {
        p.Pause();
      }
    });
  }

  // The media notification drives play/pause through this narrow control.
  interface PlayerControl {
    boolean isPlaying();

    void start();

    void pause();
  }

  /** Bind (or clear) the play/pause target, and start tracking its state. */
  void bindControl(PlayerControl c) {
    // Any running poll is removed before a fresh one is posted with no delay, so the icon syncs
    // with the new player at once and only one poll exists.
    this.control = c;
    handler.removeCallbacks(follow);
    if (mediaShowing && control != null) {
      handler.post(follow);
    }
  }

  @SimpleProperty(description = "媒体通知绑定的音频播放器：设了以后播放/暂停按钮（含锁屏、耳机）"
      + "直接控制它，按钮图标自动跟随它的播放状态，不用再写播放、暂停事件和"
      + "「设置播放状态」。")
  public Player Player() {
    return player;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "媒体通知当前是否为播放状态。")
  public boolean Playing() {
    return playing;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "媒体通知是否正在显示。")
  public boolean MediaShowing() {
    return mediaShowing;
  }

  // ==================== Notification building / posting ====================

  private Notification.Builder builder(int id, String title, String text) {
    // The channel is ensured on every build, with high importance, so the first notification finds
    // it in place.
    NotificationSupport.ensureChannel(manager, CHANNEL_ID, "通知", NotificationManager.IMPORTANCE_HIGH);
    Notification.Builder b = NotificationSupport.textBuilder(form, CHANNEL_ID, title, text);
    applySmallIcon(b);
    // The App icon is loaded on each build and left out if it cannot be read.
    Bitmap appIcon = appIconBitmap();
    if (appIcon != null) {
      b.setLargeIcon(appIcon);
    }
    if (Build.VERSION.SDK_INT >= 21 && color != 0) {
      b.setColor(color);
    }
    // A click on the body opens this screen with the notification id.
    Intent intent = new Intent(form, form.getClass()).setAction(clickAction)
        .putExtra(EXTRA_ID, id)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    b.setContentIntent(PendingIntent.getActivity(form, id, intent, pendingFlags()));
    return b;
  }

  private void post(int id, Notification.Builder b) {
    post(id, NotificationSupport.build(b));
  }

  // Posting needs POST_NOTIFICATIONS on API 33+. Ask first; show only if granted.
  private void post(final int id, final Notification n) {
    // Only API 33+ with the permission denied needs the prompt; every other case publishes at
    // once.
    if (Build.VERSION.SDK_INT >= 33
        && form.isDeniedPermission(POST_NOTIFICATIONS)) {
      form.askPermission(POST_NOTIFICATIONS, new PermissionResultHandler() {
        @Override
        public void HandlePermissionResponse(String permission, boolean allow) {
          if (allow) {
            publish(id, n);
          } else {
            // The denial is reported under the method name Show for every kind of post, media
            // included.
            form.dispatchPermissionDeniedEvent(LocalNotification.this, "Show", permission);
          }
        }
      });
      // Publishing then happens later, in the permission callback, or not at all.
      return;
    }
    publish(id, n);
  }

  private void publish(int id, Notification n) {
    manager.notify(id, n);
    // A media notification (shown on the reserved id) gets a foreground service so it
    // survives backgrounding the App, letting the audio player keep playing.
    if (id == MEDIA_NOTIFICATION_ID && mediaShowing) {
      // The notification and id are handed to the service through static fields, which it reads
      // once started.
      MediaNotificationService.pending = n;
      MediaNotificationService.notificationId = MEDIA_NOTIFICATION_ID;
      Intent service = new Intent(form, MediaNotificationService.class);
      try {
        // API 26+ requires startForegroundService for a service meant to run in the foreground.
        if (Build.VERSION.SDK_INT >= 26) {
          form.startForegroundService(service);
        } else {
          form.startService(service);
        }
      } catch (RuntimeException e) {
        // The service could not be started; the notification is still posted.
      }
    }
  }

  private void postMedia() {
    post(MEDIA_NOTIFICATION_ID, buildMedia());
  }

  // ==================== Media button handling ====================

  /** Register a receiver for the given action, not exported on API 26+. */
  private void register(BroadcastReceiver receiver, String action) {
    // Each receiver matches exactly one action, the package-prefixed name built in the
    // constructor.
    IntentFilter filter = new IntentFilter(action);
    if (Build.VERSION.SDK_INT >= 26) {
      form.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    } else {
      form.registerReceiver(receiver, filter);
    }
  }

  /** Dispatch a media button action received from the notification's broadcast. */
  void handleMediaAction(String action) {
    // The toggle uses the last known playing flag, not a fresh query of the player.
    if (ACTION_PLAY_PAUSE.equals(action)) {
      if (playing) {
        pauseMedia();
      } else {
        playMedia();
      }
    } else if (ACTION_NEXT.equals(action)) {
      NextClicked();
    } else if (ACTION_PREVIOUS.equals(action)) {
      PreviousClicked();
    }
  }

  /**
   * Request codes base+1 to base+3 keep the three buttons separate from each other and from the
   * content intent, which uses the base itself.
   */
  private PendingIntent mediaIntent(String action, int code) {
    Intent intent = new Intent(mediaAction).setPackage(form.getPackageName())
        .putExtra(EXTRA_ACTION, action);
    return PendingIntent.getBroadcast(form, MEDIA_NOTIFICATION_ID + code, intent,
        pendingFlags());
  }

  private void playMedia() {
    // With a bound player it is started and the notification rebuilt; the event fires either way,
    // so without a player the blocks must call SetPlaying themselves.
    if (control != null) {
      control.start();
      SetPlaying(true);
    }
    PlayClicked();
  }

  private void pauseMedia() {
    if (control != null) {
      control.pause();
      SetPlaying(false);
    }
    PauseClicked();
  }

  // ==================== Media notification rendering ====================

  Notification buildMedia() {
    // Low importance keeps playback updates silent.
    NotificationSupport.ensureChannel(manager, MEDIA_CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW);
    Notification.Builder b = NotificationSupport.builder(form, MEDIA_CHANNEL_ID);
    // Ongoing only while playing, so a paused notification can be swiped away.
    b.setContentTitle(mediaTitle).setContentText(mediaArtist).setOngoing(playing)
        .setSmallIcon(playing ? android.R.drawable.ic_media_play
            : android.R.drawable.ic_media_pause);

    Bitmap art = loadCover();
    if (art != null) {
      b.setLargeIcon(art);
    }
    if (Build.VERSION.SDK_INT >= 21 && color != 0) {
      b.setColor(color);
    }
    // Tapping the notification brings the App up.
    Intent open = new Intent(form, form.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    b.setContentIntent(PendingIntent.getActivity(form, MEDIA_NOTIFICATION_ID, open, pendingFlags()));
    if (Build.VERSION.SDK_INT >= 21) {
      b.setVisibility(Notification.VISIBILITY_PUBLIC); // show full content on the lock screen
    }

    // Actions, and the matching compact-view indices (skipped when prev/next are hidden).
    int pos = 0;
    if (showPrevNext) {
      b.addAction(android.R.drawable.ic_media_previous, "上一首", mediaIntent(ACTION_PREVIOUS, 1));
      pos++;
    }
    int compact = pos;
    b.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
        playing ? "暂停" : "播放", mediaIntent(ACTION_PLAY_PAUSE, 2));
    if (showPrevNext) {
      b.addAction(android.R.drawable.ic_media_next, "下一首", mediaIntent(ACTION_NEXT, 3));
    }

    if (Build.VERSION.SDK_INT >= 21) {
      MediaSession s = ensureSession(art);
      Notification.MediaStyle style = new Notification.MediaStyle()
          .setMediaSession(s.getSessionToken());
      // The compact view takes {0, 1, 2} with prev/next, or {0} alone without them.
      style.setShowActionsInCompactView(showPrevNext ? new int[]{0, compact, 2}
          : new int[]{compact});
      b.setStyle(style);
    }
    return b.build();
  }

  private MediaSession ensureSession(Bitmap art) {
    MediaSession s = (MediaSession) session;
    // The session is created once and reused across rebuilds; its callback sends lock-screen,
    // headset and Bluetooth keys into the same paths as the notification buttons.
    if (s == null) {
      s = new MediaSession(form, "ai2_media_notification");
      s.setCallback(new MediaSession.Callback() {
        @Override
        public void onPlay() {
          playMedia();
        }

        @Override
        public void onPause() {
          pauseMedia();
        }

        @Override
        public void onSkipToNext() {
          NextClicked();
        }

        @Override
        public void onSkipToPrevious() {
          PreviousClicked();
        }
      });
      session = s;
    }
    // Metadata and playback state are refreshed on every rebuild, so the lock screen follows the
    // title, art and play flag.
    MediaMetadata.Builder meta = new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, mediaTitle)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, mediaArtist);
    if (art != null) {
      meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
    }
    s.setMetadata(meta.build());
    // Skip actions are advertised only when the buttons are shown, keeping hardware keys in step
    // with the notification.
    long actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
        | PlaybackState.ACTION_PAUSE;
    if (showPrevNext) {
      actions |= PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    }
    // The position is unknown and the speed 1, since only the playing or paused state is tracked.
    s.setPlaybackState(new PlaybackState.Builder().setActions(actions)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
            PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
        .build());
    s.setActive(true);
    return s;
  }

  private void releaseSession() {
    if (session != null && Build.VERSION.SDK_INT >= 21) {
      ((MediaSession) session).setActive(false);
      ((MediaSession) session).release();
    }
    // Cleared on every API level, so the next ensureSession builds a fresh session.
    session = null;
  }

  // ==================== Bitmaps ====================

  private Bitmap loadCover() {
    if (mediaCover.isEmpty()) {
      return null;
    }
    try {
      // Decode failures are swallowed here, so a bad cover raises no error event, unlike
      // loadBitmap.
      return decode(mediaCover);
    } catch (Exception e) {
      return null;
    }
  }

  private void applySmallIcon(Notification.Builder b) {
    // A bitmap small icon needs the Icon class from API 23; below that, or if loading fails, the
    // system icon is used.
    if (!smallIcon.isEmpty() && Build.VERSION.SDK_INT >= 23) {
      Bitmap bitmap = loadBitmap(smallIcon);
      if (bitmap != null) {
        b.setSmallIcon(Icon.createWithBitmap(bitmap));
        return;
      }
    }
    b.setSmallIcon(android.R.drawable.ic_popup_reminder);
  }

  /** The App's launcher icon as a Bitmap for the big icon, rendered through PackageManager so
   * non-bitmap icons rasterize too, or null. */
  private Bitmap appIconBitmap() {
    try {
      // A BitmapDrawable is returned directly; any other drawable is drawn onto a 48dp square
      // canvas, for example 96 by 96 pixels at density 2.0.
      Drawable d = form.getPackageManager().getApplicationIcon(form.getPackageName());
      if (d instanceof BitmapDrawable) {
        return ((BitmapDrawable) d).getBitmap();
      }
      // The max with 1 prevents a zero-size bitmap.
      int size = Math.max(1, Math.round(48 * form.deviceDensity()));
      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
      d.setBounds(0, 0, size, size);
      d.draw(canvas);
      return bitmap;
    } catch (Exception e) {
      return null;
    }
  }

  private Bitmap loadBitmap(String path) {
    if (path == null || path.isEmpty()) {
      return null;
    }
    try {
      Bitmap bitmap = decode(path);
      if (bitmap != null) {
        return bitmap;
      }
    } catch (Exception e) {
      // fall through
    }
    // Any failure, null or exception, raises error 4713 under the name ShowWithImage, whichever
    // caller passed the path.
    form.dispatchErrorOccurredEvent(this, "ShowWithImage", 4713, path);
    return null;
  }

  Bitmap decode(String path) throws IOException {
    // A null drawable from MediaUtil becomes a null bitmap, which loadBitmap treats as a failure.
    BitmapDrawable d = MediaUtil.getBitmapDrawable(form, path);
    return d == null ? null : d.getBitmap();
  }

  // ==================== Helpers ====================

  private static int pendingFlags() {
    return NotificationSupport.pendingFlags();
  }

  String buttonAction() {
    return buttonAction;
  }

  BroadcastReceiver buttonReceiver() {
    return buttonReceiver;
  }

  String mediaAction() {
    return mediaAction;
  }

  BroadcastReceiver mediaReceiver() {
    return mediaReceiver;
  }

  // ==================== Lifecycle ====================

  @Override
  public void onNewIntent(Intent intent) {
    // Only taps from builder's content intent carry the click action and an id; other new intents,
    // media taps included, are ignored.
    if (intent == null || !clickAction.equals(intent.getAction())
        || !intent.hasExtra(EXTRA_ID)) {
      return;
    }
    Clicked(intent.getIntExtra(EXTRA_ID, 0));
  }

  @Override
  public void onDestroy() {
    // HideMedia does nothing if no media notification is showing.
    HideMedia();
    unregister(buttonReceiver);
    if (mediaReceiverRegistered) {
      mediaReceiverRegistered = false;
      unregister(mediaReceiver);
    }
  }

  /**
   * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
   * ignored here so teardown can run twice.
   */
  private void unregister(BroadcastReceiver receiver) {
    try {
      form.unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      // Already unregistered.
    }
  }

  /**
   * Clearing the form tears down the same state as destroy: the media notification and both
   * receivers.
   */
  @Override
  public void onClear() {
    // Clean up the same way as on destroy: the media notification and the receivers.
    onDestroy();
  }
}
