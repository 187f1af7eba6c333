/*
 * Wraps an Agora RtcEngine as a non-visible App Inventor component for voice and video calls. The
 * engine is created on first need from AppId. JoinChannel stores its arguments, asks for
 * microphone permission (plus camera when video is on), and joins only after the grant. Engine
 * callbacks arrive off the UI thread and are reposted to it, where they update the joined, joining
 * and remoteUid fields, attach SurfaceViews inside the chosen layout components and raise the
 * block events. Block methods and callbacks share those fields and the two surfaces, and onDestroy
 * releases the engine when the form closes.
 */
package cn.telralix.AgoraRTC;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.util.BulkPermissionRequest;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;

/**
 * Voice and video calls with Agora for App Inventor.
 *
 * Two devices use the same channel name. Production apps should obtain tokens
 * from a server.
 */
@DesignerComponent(
  version = 1,
  versionName = "1.0.0",
  description = "App Inventor 的 Agora 实时语音和视频通话组件。两台设备使用相同频道名，生产环境请由服务器签发 Token。<a href=\"https://www.extensions.example\" target=\"_blank\">访问 extensions.example 官网</a>。",
  category = ComponentCategory.EXTENSION,
  nonVisible = true,
  helpUrl = "https://www.extensions.example/reference/extensions/AgoraRTC.html",
  androidMinSdk = 21)
@SimpleObject(external = true)
@UsesLibraries(libraries = "full-rtc-basic.aar,agora-rtc-sdk.jar")
@UsesPermissions(permissionNames =
    "android.permission.INTERNET," +
    "android.permission.CAMERA," +
    "android.permission.RECORD_AUDIO," +
    "android.permission.MODIFY_AUDIO_SETTINGS," +
    "android.permission.ACCESS_NETWORK_STATE," +
    "android.permission.ACCESS_WIFI_STATE")
public final class AgoraRTC extends AndroidNonvisibleComponent implements Component, OnDestroyListener {

  /**
   * Context used to build SurfaceViews; its application context is handed to the engine
   * configuration.
   */
  private final Activity activity;
  /**
   * Stays null until initializeEngine succeeds and is reset to null on failure and in onDestroy;
   * most blocks quietly do nothing while it is null.
   */
  private RtcEngine engine;
  /**
   * One handler instance is given to every engine this component creates, so callbacks always
   * reach the same inner class.
   */
  private final IRtcEngineEventHandler eventHandler = new AgoraEventHandler();

  /**
   * Kept trimmed and never null; an empty value makes initializeEngine report error -4 instead of
   * creating an engine.
   */
  private String appId = "";
  private boolean videoEnabled = true;
  /**
   * joining covers the gap between issuing joinChannel and the success callback, which sets joined
   * and clears joining; JoinChannel rejects a second call with -2 while either is set.
   */
  private boolean joined;
  private boolean joining;

  private AndroidViewComponent localView;
  private AndroidViewComponent remoteView;
  /**
   * Created by the attach methods inside the current view components and detached again when a
   * view is replaced or cleared.
   */
  private SurfaceView localSurface;
  private SurfaceView remoteSurface;
  /**
   * The pending values carry JoinChannel's arguments across the asynchronous permission request
   * until joinAfterPermission reads them.
   */
  private String pendingChannel;
  private String pendingToken;
  private int pendingUid;

  private int localUid;
  /**
   * Zero means no remote user is shown; the first remote joiner claims it, and ShowRemoteVideo can
   * overwrite it.
   */
  private int remoteUid;

  public AgoraRTC(ComponentContainer container) {
    super(container.$form());
    this.activity = container.$context();
    // Registration makes the form call onDestroy, which leaves the channel and destroys the
    // engine.
    form.registerForOnDestroy(this);
  }

  // ========== Properties ==========

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "Agora 控制台中的 App ID。")
  public String AppId() {
    return appId;
  }

  @DesignerProperty(defaultValue = "", editorType = "text")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public void AppId(String value) {
    // Null becomes the empty string and whitespace is trimmed, so "  abc " is stored as "abc".
    appId = value == null ? "" : value.trim();
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "True 表示发布摄像头视频；False 表示创建纯语音通话。")
  public boolean VideoEnabled() {
    return videoEnabled;
  }

  @DesignerProperty(defaultValue = "True", editorType = DesignerProperty.PROPERTY_TYPE_BOOLEAN)
  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public void VideoEnabled(boolean value) {
    videoEnabled = value;
    // Changes apply live only inside a channel; otherwise the flag just shapes the next join's
    // publish options and attach decisions.
    if (engine != null && joined) {
      // enableVideo runs first because the engine may have been created audio-only; turning video
      // off only stops local capture and mutes the stream, leaving the video module enabled.
      if (value) {
        engine.enableVideo();
      }
      engine.enableLocalVideo(value);
      engine.muteLocalVideoStream(!value);
      if (value) {
        attachLocalVideo();
        engine.startPreview();
      }
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "用于显示本地摄像头预览的可见布局组件。")
  public AndroidViewComponent LocalVideoView() {
    return localView;
  }

  @DesignerProperty(editorType = "component:com.google.appinventor.components.runtime.AndroidViewComponent")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public void LocalVideoView(AndroidViewComponent value) {
    // The old surface is pulled from its previous container before switching; with no active video
    // call the new view gets its surface later, from the join callback.
    if (localSurface != null) {
      removeSurface(localSurface);
      localSurface = null;
    }
    localView = value;
    if (joined && videoEnabled) {
      attachLocalVideo();
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "用于显示选中远端摄像头视频的可见布局组件。")
  public AndroidViewComponent RemoteVideoView() {
    return remoteView;
  }

  @DesignerProperty(editorType = "component:com.google.appinventor.components.runtime.AndroidViewComponent")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public void RemoteVideoView(AndroidViewComponent value) {
    if (remoteSurface != null) {
      removeSurface(remoteSurface);
      remoteSurface = null;
    }
    remoteView = value;
    // Re-renders the currently selected remote user into the new container when a call is active.
    if (joined && remoteUid != 0) {
      attachRemoteVideo(remoteUid);
    }
  }

  // ========== Functions ==========

  @SimpleFunction(description = "初始化 Agora。此积木可省略，因为 JoinChannel 会自动延迟初始化。")
  public void Initialize() {
    initializeEngine();
  }

  @SimpleFunction(description = "加入语音/视频频道。两台设备的 channelName 必须相同；生产环境使用服务器 Token，uid=0 由 Agora 分配 UID。")
  public void JoinChannel(final String channelName, final String token, final int uid) {
    // Checks run in order: blank name gives -1, an active or pending call gives -2, and an engine
    // failure has already reported -4 or -5.
    if (channelName == null || channelName.trim().isEmpty()) {
      ErrorOccurred(-1, "channelName cannot be empty");
      return;
    }
    if (joined || joining) {
      ErrorOccurred(-2, "Already joining or joined a channel");
      return;
    }
    if (!initializeEngine()) {
      return;
    }

    pendingChannel = channelName.trim();
    // A blank or null token is passed to joinChannel as null rather than as an empty string.
    pendingToken = token == null || token.trim().isEmpty() ? null : token.trim();
    pendingUid = uid;
    // The camera permission is requested only when video will be published.
    String[] permissions = videoEnabled
      ? new String[] { "android.permission.RECORD_AUDIO", "android.permission.CAMERA" }
      : new String[] { "android.permission.RECORD_AUDIO" };

    // Joining is deferred to onGranted, so the call returns before the engine is contacted.
    form.askPermission(new BulkPermissionRequest(this, "JoinChannel", permissions) {
      @Override
      public void onGranted() {
        joinAfterPermission();
      }
    });
  }

  @SimpleFunction(description = "离开当前频道并移除视频渲染视图。")
  public void LeaveChannel() {
    // joining is read before being cleared so a request still in flight is also cancelled through
    // leaveChannel; "left" fires even when no call was active.
    boolean wasJoining = joining;
    joining = false;
    if (engine != null && (joined || wasJoining)) {
      engine.stopPreview();
      engine.leaveChannel();
    }
    joined = false;
    remoteUid = 0;
    clearVideoViews();
    CallStateChanged("left");
  }

  @SimpleFunction(description = "打开或关闭本地麦克风。")
  public void MuteLocalAudio(boolean muted) {
    if (engine != null) {
      engine.muteLocalAudioStream(muted);
    }
  }

  @SimpleFunction(description = "打开或关闭本地摄像头视频流。")
  public void MuteLocalVideo(boolean muted) {
    if (engine != null) {
      engine.muteLocalVideoStream(muted);
    }
  }

  @SimpleFunction(description = "切换前置和后置摄像头。")
  public void SwitchCamera() {
    if (engine != null) {
      engine.switchCamera();
    }
  }

  @SimpleFunction(description = "选择扬声器通道；False 时设备支持的情况下使用听筒。")
  public void Speakerphone(boolean enabled) {
    if (engine != null) {
      engine.setEnableSpeakerphone(enabled);
    }
  }

  @SimpleFunction(description = "在 RemoteVideoView 中显示指定远端用户的视频；第一个远端用户会自动显示。")
  public void ShowRemoteVideo(int uid) {
    // Zero is rejected because remoteUid uses it to mean "none". A uid set before joining keeps
    // the first remote joiner from being auto-selected.
    if (uid == 0) {
      ErrorOccurred(-3, "Remote uid cannot be 0");
      return;
    }
    remoteUid = uid;
    if (engine != null && joined) {
      attachRemoteVideo(uid);
    }
  }

  @SimpleFunction(description = "在当前 Token 过期前提交新的 Token。")
  public void RenewToken(String token) {
    // Null or blank tokens are ignored without raising an error.
    if (engine != null && token != null && !token.trim().isEmpty()) {
      engine.renewToken(token.trim());
    }
  }

  @SimpleFunction(description = "移除本地和远端视频渲染视图。")
  public void ClearVideoViews() {
    clearVideoViews();
  }

  // ========== Events ==========

  @SimpleEvent(description = "Agora 引擎初始化成功后触发。")
  public void EngineInitialized() {
    // Every event goes through dispatch, so handlers run on the UI thread whichever thread raised
    // them.
    dispatch("EngineInitialized");
  }

  @SimpleEvent(description = "加入成功后触发；channel 是频道名，uid 是实际分配的本地 UID。")
  public void JoinedChannel(String channel, int uid, int elapsed) {
    dispatch("JoinedChannel", channel, uid, elapsed);
  }

  @SimpleEvent(description = "通话状态变化时触发：initializing、joining、joined、left 或 error。")
  public void CallStateChanged(String state) {
    dispatch("CallStateChanged", state);
  }

  @SimpleEvent(description = "远端用户加入频道时触发。")
  public void RemoteUserJoined(int uid) {
    dispatch("RemoteUserJoined", uid);
  }

  @SimpleEvent(description = "远端用户离开频道时触发；reason 是 Agora 数字原因码。")
  public void RemoteUserLeft(int uid, int reason) {
    dispatch("RemoteUserLeft", uid, reason);
  }

  @SimpleEvent(description = "远端用户静音或取消静音时触发。")
  public void RemoteAudioMuted(int uid, boolean muted) {
    dispatch("RemoteAudioMuted", uid, muted);
  }

  @SimpleEvent(description = "远端用户关闭或打开视频时触发。")
  public void RemoteVideoMuted(int uid, boolean muted) {
    dispatch("RemoteVideoMuted", uid, muted);
  }

  @SimpleEvent(description = "连接状态变化时触发；state 和 reason 是 Agora 数字状态码。")
  public void ConnectionStateChanged(int state, int reason) {
    dispatch("ConnectionStateChanged", state, reason);
  }

  @SimpleEvent(description = "Agora 报告错误时触发。")
  public void ErrorOccurred(int code, String message) {
    dispatch("ErrorOccurred", code, message);
  }

  @SimpleEvent(description = "Token 即将过期时触发；获取新 Token 后调用 RenewToken。")
  public void TokenWillExpire(String token) {
    dispatch("TokenWillExpire", token);
  }

  // ========== Internal ==========

  private boolean initializeEngine() {
    // Repeat calls return true at once, even if AppId has changed since the engine was built.
    if (engine != null) {
      return true;
    }
    if (appId.isEmpty()) {
      ErrorOccurred(-4, "AppId is empty");
      return false;
    }
    try {
      // "initializing" fires before creation; if create or setup throws, the engine is dropped and
      // -5 is raised with the exception's message.
      CallStateChanged("initializing");
      RtcEngineConfig config = new RtcEngineConfig();
      config.mContext = activity.getApplicationContext();
      config.mAppId = appId;
      config.mEventHandler = eventHandler;
      engine = RtcEngine.create(config);
      engine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
      engine.enableAudio();
      // The video module is enabled at creation only when VideoEnabled is true then; later changes
      // go through the VideoEnabled setter.
      if (videoEnabled) {
        engine.enableVideo();
      }
      EngineInitialized();
      return true;
    } catch (Exception ex) {
      engine = null;
      ErrorOccurred(-5, "Agora initialization failed: " + safeMessage(ex));
      return false;
    }
  }

  private void joinAfterPermission() {
    // The engine may have been destroyed, or nothing queued, by the time the permission grant
    // arrives.
    if (engine == null || pendingChannel == null) {
      return;
    }
    // joining is set before the call; a zero result only means the request was accepted, and
    // joined is set later in onJoinChannelSuccess.
    joining = true;
    CallStateChanged("joining");
    ChannelMediaOptions options = new ChannelMediaOptions();
    options.channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    // Broadcaster role lets the client publish; the microphone track is always published and the
    // camera track follows videoEnabled.
    options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
    options.publishMicrophoneTrack = true;
    options.publishCameraTrack = videoEnabled;
    options.autoSubscribeAudio = true;
    options.autoSubscribeVideo = true;

    int result = engine.joinChannel(pendingToken, pendingChannel, pendingUid, options);
    // A nonzero return code is passed through unchanged as the ErrorOccurred code, followed by the
    // "error" state.
    if (result != 0) {
      joining = false;
      ErrorOccurred(result, "joinChannel failed");
      CallStateChanged("error");
    }
  }

  private void attachLocalVideo() {
    // View changes must happen on the main thread, so calls from elsewhere repost themselves and
    // return.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      form.runOnUiThread(new Runnable() { public void run() { attachLocalVideo(); } });
      return;
    }
    if (engine == null || localView == null || !videoEnabled) {
      return;
    }
    ViewGroup container = viewGroup(localView.getView());
    if (container == null) {
      ErrorOccurred(-6, "LocalVideoView must be a visible container");
      return;
    }
    // An existing local surface is kept, so setupLocalVideo runs once per surface; uid 0 in the
    // canvas marks the local user.
    if (localSurface == null) {
      localSurface = new SurfaceView(activity);
      container.addView(localSurface, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
      engine.setupLocalVideo(new VideoCanvas(localSurface,
        VideoCanvas.RENDER_MODE_FIT, 0));
    }
  }

  private void attachRemoteVideo(final int uid) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      form.runOnUiThread(new Runnable() { public void run() { attachRemoteVideo(uid); } });
      return;
    }
    if (engine == null || remoteView == null) {
      return;
    }
    ViewGroup container = viewGroup(remoteView.getView());
    if (container == null) {
      ErrorOccurred(-7, "RemoteVideoView must be a visible container");
      return;
    }
    // Unlike the local path, each call replaces the remote surface so switching users gets a fresh
    // canvas bound to the new uid.
    if (remoteSurface != null) {
      removeSurface(remoteSurface);
    }
    remoteSurface = new SurfaceView(activity);
    // Media-overlay Z order lets the remote surface draw above another SurfaceView, such as the
    // local preview, in the same window.
    remoteSurface.setZOrderMediaOverlay(true);
    container.addView(remoteSurface, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));
    engine.setupRemoteVideo(new VideoCanvas(remoteSurface,
      VideoCanvas.RENDER_MODE_FIT, uid));
  }

  /**
   * Only container components have a ViewGroup view; others yield null, which the callers report
   * as error -6 or -7.
   */
  private ViewGroup viewGroup(View view) {
    return view instanceof ViewGroup ? (ViewGroup) view : null;
  }

  private void removeSurface(SurfaceView surfaceView) {
    ViewParentHelper.remove(surfaceView);
  }

  private static final class ViewParentHelper {
    static void remove(View view) {
      // Null or unattached views are left alone, so removal can run repeatedly without harm.
      if (view != null && view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
    }
  }

  /**
   * Removes only the Android views; the canvases set on the engine are left untouched.
   */
  private void clearVideoViews() {
    if (localSurface != null) {
      removeSurface(localSurface);
      localSurface = null;
    }
    if (remoteSurface != null) {
      removeSurface(remoteSurface);
      remoteSurface = null;
    }
  }

  /**
   * The varargs become the event's arguments in the given order, matching the parameter lists of
   * the event methods above.
   */
  private void dispatch(final String eventName, final Object... args) {
    form.runOnUiThread(new Runnable() {
      public void run() {
        EventDispatcher.dispatchEvent(AgoraRTC.this, eventName, args);
      }
    });
  }

  /**
   * Falls back to the exception's simple class name when it carries no message.
   */
  private String safeMessage(Exception ex) {
    return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
  }

  @Override
  public void onDestroy() {
    // Teardown exceptions are swallowed so the fields below are still reset; RtcEngine.destroy is
    // static and releases the engine instance.
    if (engine != null) {
      try {
        engine.stopPreview();
        engine.leaveChannel();
        RtcEngine.destroy();
      } catch (Exception ignored) {
      }
      engine = null;
    }
    joined = false;
    joining = false;
    clearVideoViews();
  }

  private final class AgoraEventHandler extends IRtcEngineEventHandler {
    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
      // State is changed on the UI thread so the flags match what the block methods see; the
      // preview starts only after the local surface is attached.
      form.runOnUiThread(new Runnable() {
        public void run() {
          joined = true;
          joining = false;
          localUid = uid;
          CallStateChanged("joined");
          JoinedChannel(channel, uid, elapsed);
          if (videoEnabled) {
            attachLocalVideo();
            engine.startPreview();
          }
        }
      });
    }

    @Override
    public void onUserJoined(final int uid, final int elapsed) {
      form.runOnUiThread(new Runnable() {
        public void run() {
          // Only the first remote user is shown automatically; later joiners raise
          // RemoteUserJoined only, until ShowRemoteVideo selects them.
          if (remoteUid == 0) {
            remoteUid = uid;
            attachRemoteVideo(uid);
          }
          RemoteUserJoined(uid);
        }
      });
    }

    @Override
    public void onUserOffline(final int uid, final int reason) {
      form.runOnUiThread(new Runnable() {
        public void run() {
          // The view is cleared only when the leaving user is the one shown; remoteUid returns to
          // 0 so the next joiner is displayed.
          if (remoteUid == uid) {
            remoteUid = 0;
            if (remoteSurface != null) {
              removeSurface(remoteSurface);
              remoteSurface = null;
            }
          }
          RemoteUserLeft(uid, reason);
        }
      });
    }

    /**
     * These callbacks dispatch directly by event name instead of calling the event methods, with
     * the same result.
     */
    @Override
    public void onUserMuteAudio(final int uid, final boolean muted) {
      dispatch("RemoteAudioMuted", uid, muted);
    }

    @Override
    public void onUserMuteVideo(final int uid, final boolean muted) {
      dispatch("RemoteVideoMuted", uid, muted);
    }

    @Override
    public void onConnectionStateChanged(final int state, final int reason) {
      dispatch("ConnectionStateChanged", state, reason);
    }

    @Override
    public void onTokenPrivilegeWillExpire(final String token) {
      dispatch("TokenWillExpire", token);
    }

    @Override
    public void onError(final int error) {
      // The raw code goes out both as the event's code and inside the message text.
      dispatch("ErrorOccurred", error, "Agora error code " + error);
    }
  }
}
