/*
 * A foreground service that promotes an already built notification. The static pending and
 * notificationId fields must be set before the service is started; onStartCommand reads them,
 * calls startForeground, and records success in running, which onDestroy resets.
 */
package com.google.appinventor.components.runtime;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * 播放通知栏的前台服务：把待显示的通知挂到前台服务上。
 * 本类只负责 startForeground。
 */
public class MediaNotificationService extends Service {
  // 待挂到前台的通知及其编号
  static Notification pending;
  static int notificationId;
  // 服务当前是否已 startForeground
  static boolean running;

  @Override
  public IBinder onBind(Intent intent) {
    return null;   // 纯 startService 启动，不提供绑定
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The static field is read once, so the null check and startForeground see the same
    // notification.
    Notification n = pending;
    if (n == null) {
      // 没有待挂的通知：自停，避免空占一个服务
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      if (Build.VERSION.SDK_INT >= 29) {
        // API 29+ 声明前台服务类型为媒体播放
        startForeground(notificationId, n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } else {
        startForeground(notificationId, n);
      }
      // running is set only after startForeground returns, so a thrown exception leaves it
      // unchanged.
      running = true;
    } catch (RuntimeException e) {
      // 无法进入前台时自停
      stopSelf();
    }
    return START_NOT_STICKY;   // 被杀后不自动重启
  }

  @Override
  public void onDestroy() {
    // Cleared on every destruction, including after a stopSelf.
    running = false;
    super.onDestroy();
  }
}
