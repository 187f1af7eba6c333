/*
 * Wraps an Android MediaSession and a local MediaPlayer so blocks can run a cast session.
 * CreateSession makes the session and routes its play and stop callbacks back into the public
 * playback functions. SetMediaMetadata records the media URI, and ActivateSession marks the
 * session active and records the selected media route's name. StartCastPlayback plays that URI in
 * a fresh player. Playback state goes to both the session and a string property through one
 * helper, and each change raises PlaybackStateChanged. Calls made out of order raise CastError
 * instead of throwing.
 */
package harmony;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

@DesignerComponent(
        version = 1,
        description = "投屏会话组件，用于管理鸿蒙设备的投屏和远程媒体播放控制。支持创建投屏会话、设置媒体元数据、控制播放状态。基于鸿蒙AVSession媒体会话能力。",
        category = ComponentCategory.HARMONYOS,
        nonVisible = true,
        iconName = "images/screencast.png")
@SimpleObject
public class ScreenCast extends AndroidNonvisibleComponent {

    /**
     * Initial state is inactive, with no device name and an empty playback state.
     */
    private boolean sessionActive = false;
    /**
     * Holds the route name seen by the latest ActivateSession and is compared against the next one
     * to detect a device change.
     */
    private String castDeviceName = "";
    /**
     * Becomes "playing" or "stopped" once set; it stays empty until the first playback change.
     */
    private String playbackState = "";
    private MediaSession session;
    /**
     * Null when nothing plays. StartCastPlayback releases any old player before it creates one, so
     * at most one exists at a time.
     */
    private MediaPlayer player;
    /**
     * Never null, because SetMediaMetadata maps null to empty, so StartCastPlayback can test
     * isEmpty directly.
     */
    private String mediaUri = "";

    public ScreenCast(ComponentContainer container) {
        super(container.$form());
        // The session is released with the screen.
        form.registerForOnDestroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                // Runs only when a session exists, and clears the field so SessionDestroyed fires
                // once per session.
                if (session != null) {
                    // stopPlayer is used rather than StopCastPlayback, so no state update goes to
                    // a session that is about to be released.
                    stopPlayer();
                    session.release();
                    session = null;
                    sessionActive = false;
                    SessionDestroyed();
                }
            }
        });
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "投屏会话是否处于活跃状态。")
    public boolean SessionActive() {
        return sessionActive;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "当前投屏目标设备的名称。")
    public String CastDeviceName() {
        return castDeviceName;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "当前的媒体播放状态。")
    public String PlaybackState() {
        return playbackState;
    }

    @SimpleFunction(description = "创建一个新的投屏会话。")
    public void CreateSession() {
        if (session != null) {
            // Replacing a session ends its playback; the new one is inactive until activated.
            StopCastPlayback();
            session.release();
            sessionActive = false;
        }
        // The new session starts inactive; mediaUri is not reset, so a URI set earlier still
        // allows playback once the session is activated.
        session = new MediaSession(form, "ScreenCast");
        // Remote controls (a cast device, a headset) reach the session through these.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // The callbacks call the public functions, so remote play and stop go through the
                // same checks and events as block calls.
                StartCastPlayback();
            }

            @Override
            public void onStop() {
                StopCastPlayback();
            }
        });
        SessionCreated();
    }

    @SimpleFunction(description = "设置投屏媒体的元数据信息，包括标题、艺术家和媒体地址。")
    public void SetMediaMetadata(final String title, final String artist, final String mediaUri) {
        if (session == null) {
            CastError("请先创建投屏会话");
            return;
        }
        // Null becomes empty, so a later StartCastPlayback reports a missing address instead of
        // failing on null.
        this.mediaUri = mediaUri == null ? "" : mediaUri;
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_MEDIA_URI, this.mediaUri)
                .build());
        MediaMetadataChanged();
    }

    @SimpleFunction(description = "激活已创建的投屏会话，连接到投屏设备。")
    public void ActivateSession() {
        if (session == null) {
            CastError("请先创建投屏会话");
            return;
        }
        // sessionActive is set only here and cleared only when the session is replaced or
        // destroyed.
        session.setActive(true);
        sessionActive = true;
        // The output is the route the system currently plays media to.
        MediaRouter router = (MediaRouter) form.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Takes the route currently selected for live audio or video. String.valueOf turns a null
        // name into the text "null".
        String name = String.valueOf(router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO
                | MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getName(form));
        // The field starts empty, so the first activation on a named route counts as a change.
        // SessionActivated fires first, then CastDeviceChanged with the JSON from GetOutputDevice.
        boolean changed = !name.equals(castDeviceName);
        castDeviceName = name;
        SessionActivated();
        if (changed) {
            CastDeviceChanged(GetOutputDevice());
        }
    }

    @SimpleFunction(description = "开始在投屏设备上播放媒体内容。")
    public void StartCastPlayback() {
        // Active state is checked before the URI, so an inactive session reports that even when no
        // URI is set.
        if (!sessionActive) {
            CastError("投屏会话未激活");
            return;
        }
        if (mediaUri.isEmpty()) {
            CastError("未设置媒体地址");
            return;
        }
        // Recorded before stopPlayer clears the field; it decides whether a failed start must
        // report that the earlier playback has stopped.
        boolean wasPlaying = player != null;
        stopPlayer();
        player = new MediaPlayer();
        // When the media finishes, the player is released and "stopped" is reported, just as for a
        // manual stop.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                StopCastPlayback();
            }
        });
        try {
            player.setDataSource(form, Uri.parse(mediaUri));
            // prepare is synchronous, so the call blocks until the media is ready or fails.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // The half-built player is released so that player stays null after a failed start.
            stopPlayer();
            CastError("无法播放媒体：" + e.getMessage());
            if (wasPlaying) {
                setPlaybackState(PlaybackState.STATE_STOPPED, "stopped");
            }
            return;
        }
        player.start();
        // The state is set only after start, so a failed start leaves playbackState as it was
        // unless earlier playback was stopped.
        setPlaybackState(PlaybackState.STATE_PLAYING, "playing");
    }

    @SimpleFunction(description = "停止投屏设备上的媒体播放。")
    public void StopCastPlayback() {
        // With no player, nothing changes and no event fires, so a repeated stop is silent.
        if (player == null) {
            return;
        }
        stopPlayer();
        setPlaybackState(PlaybackState.STATE_STOPPED, "stopped");
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlaybackState(int state, String name) {
        // Position 0 and speed 1 are fixed. The advertised actions are play and stop, the two that
        // the session callback handles. It needs a non-null session.
        session.setPlaybackState(new PlaybackState.Builder()
                .setState(state, 0, 1f)
                .setActions(PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_STOP)
                .build());
        playbackState = name;
        PlaybackStateChanged(name);
    }

    @SimpleFunction(description = "向投屏设备发送自定义控制命令，返回命令执行结果。")
    public String SendCastCommand(final String command) {
        // play and stop drive the playback and answer the new state; any other command goes to
        // the cast device as a session event and answers "sent".
        if (session == null) {
            CastError("请先创建投屏会话");
            return "";
        }
        // Play and stop are matched before the empty check; a null command fails both equals tests
        // and is then rejected as empty.
        if ("play".equals(command)) {
            StartCastPlayback();
            // Returns the state after the attempt; if the start failed this is unchanged, for
            // example still empty.
            return playbackState;
        }
        if ("stop".equals(command)) {
            StopCastPlayback();
            return playbackState;
        }
        if (command == null || command.isEmpty()) {
            CastError("命令不能为空");
            return "";
        }
        // Any other text is sent as a session event with no extras.
        session.sendSessionEvent(command, null);
        return "sent";
    }

    @SimpleFunction(description = "获取当前投屏输出设备的信息，返回JSON格式。")
    public String GetOutputDevice() {
        try {
            // Produces {"deviceName":…,"active":…}; before any activation the name is empty and
            // active is false.
            return new JSONObject().put("deviceName", castDeviceName)
                    .put("active", sessionActive).toString();
        } catch (JSONException e) {
            // The keys are fixed and non-null, so this wrap to an unchecked exception is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    @SimpleEvent(description = "投屏会话创建完成时触发。")
    public void SessionCreated() {
        EventDispatcher.dispatchEvent(this, "SessionCreated");
    }

    @SimpleEvent(description = "投屏会话激活完成时触发。")
    public void SessionActivated() {
        EventDispatcher.dispatchEvent(this, "SessionActivated");
    }

    @SimpleEvent(description = "媒体播放状态发生变化时触发。")
    public void PlaybackStateChanged(String state) {
        EventDispatcher.dispatchEvent(this, "PlaybackStateChanged", state);
    }

    @SimpleEvent(description = "投屏目标设备发生变化时触发。")
    public void CastDeviceChanged(String deviceInfo) {
        EventDispatcher.dispatchEvent(this, "CastDeviceChanged", deviceInfo);
    }

    @SimpleEvent(description = "投屏过程中发生错误时触发，返回错误信息。")
    public void CastError(String errorMessage) {
        // Every precondition failure in this component reports here instead of throwing.
        EventDispatcher.dispatchEvent(this, "CastError", errorMessage);
    }

    /**
     * Paired with SessionCreated. No destroy function is exposed: the session is released, and
     * this raised, when the screen is destroyed.
     */
    @SimpleEvent(description = "投屏会话被销毁时触发。")
    public void SessionDestroyed() {
        EventDispatcher.dispatchEvent(this, "SessionDestroyed");
    }

    @SimpleEvent(description = "媒体元数据发生变化时触发。")
    public void MediaMetadataChanged() {
        EventDispatcher.dispatchEvent(this, "MediaMetadataChanged");
    }
}
