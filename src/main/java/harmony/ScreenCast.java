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
import com.google.appinventor.components.runtime.EventDispatcher;

/**
 * Non-visible component wrapping a cast media session. The intended call order is CreateSession,
 * SetMediaMetadata, ActivateSession, then Start/StopCastPlayback.
 */
@DesignerComponent(
        version = 1,
        description = "投屏会话组件，用于管理鸿蒙设备的投屏和远程媒体播放控制。支持创建投屏会话、设置媒体元数据、控制播放状态。基于鸿蒙AVSession媒体会话能力。",
        category = ComponentCategory.HARMONYOS,
        nonVisible = true,
        iconName = "images/screencast.png")
@SimpleObject
public class ScreenCast extends AndroidNonvisibleComponent {

    /**
     * Initial state is inactive, with no device name and an empty playback state. No method in
     * this class changes these fields, so the three getters keep returning these values.
     */
    private boolean sessionActive = false;
    private String castDeviceName = "";
    /**
     * Playback state is held as free text, not an enum. Handlers of PlaybackStateChanged receive
     * the same string form.
     */
    private String playbackState = "";

    public ScreenCast(ComponentContainer container) {
        super(container.$form());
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
    }

    @SimpleFunction(description = "设置投屏媒体的元数据信息，包括标题、艺术家和媒体地址。")
    public void SetMediaMetadata(final String title, final String artist, final String mediaUri) {
    }

    @SimpleFunction(description = "激活已创建的投屏会话，连接到投屏设备。")
    public void ActivateSession() {
    }

    @SimpleFunction(description = "开始在投屏设备上播放媒体内容。")
    public void StartCastPlayback() {
    }

    @SimpleFunction(description = "停止投屏设备上的媒体播放。")
    public void StopCastPlayback() {
    }

    @SimpleFunction(description = "向投屏设备发送自定义控制命令，返回命令执行结果。")
    public String SendCastCommand(final String command) {
        return "";
    }

    @SimpleFunction(description = "获取当前投屏输出设备的信息，返回JSON格式。")
    public String GetOutputDevice() {
        return "{}";
    }

    /**
     * Each event passes its own name to dispatchEvent. Renaming a method without changing its
     * string breaks handler lookup.
     */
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
        EventDispatcher.dispatchEvent(this, "CastError", errorMessage);
    }

    /**
     * Paired with SessionCreated. No destroy function is exposed, so this event has no caller
     * inside the class.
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
