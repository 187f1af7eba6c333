package harmony;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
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
 * Component for preparing Harmony-specific Want and launch payloads.
 */
@DesignerComponent(
        category = ComponentCategory.HARMONYOSKIT,
        description = "鸿蒙 Want 桥接组件，用于原子服务、服务卡片和无缝流转入口。可构建 Want 快照并直接通过 startAbility 启动目标 Ability。",
        iconName = "images/harmonybridge.png",
        nonVisible = true,
        version = 1
)
@SimpleObject
public class HarmonyBridge extends AndroidNonvisibleComponent {

    /**
     * Starts empty, which is also the designer default, so a new component and one left untouched
     * in the designer hold the same value.
     */
    private String defaultBundleName = "";
    private String defaultAbilityName = "";

    /**
     * Passes the container's form to the superclass, so the component is bound to that form rather
     * than to the container itself.
     */
    public HarmonyBridge(ComponentContainer container) {
        super(container.$form());
    }

    @DesignerProperty(
            defaultValue = "",
            editorType = "text"
    )
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "准备或启动桥接 Want 时默认使用的目标包名。"
    )
    public void DefaultBundleName(String value) {
        // Stored as given, with no trimming or null check; the getter returns exactly this
        // reference.
        defaultBundleName = value;
    }

    @SimpleProperty
    public String DefaultBundleName() {
        return defaultBundleName;
    }

    @DesignerProperty(
            defaultValue = "",
            editorType = "text"
    )
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "准备或启动桥接 Want 时默认使用的目标 Ability 名称。"
    )
    public void DefaultAbilityName(String value) {
        defaultAbilityName = value;
    }

    @SimpleProperty
    public String DefaultAbilityName() {
        return defaultAbilityName;
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "最近一次准备或启动的 Want 快照 JSON。"
    )
    public String LastWantJson() {
        // Always returns an empty string here, regardless of any prepare or launch call made
        // before.
        return "";
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "最近一次启动失败的错误信息。"
    )
    public String LastError() {
        // Always returns an empty string, so callers cannot tell "no failure yet" from a failure
        // with an empty message.
        return "";
    }

    @SimpleFunction(
            description = "构建适用于原子服务轻入口场景的 Want 快照。"
    )
    public String PrepareAtomicServiceWant(String bundleName, String abilityName, String entryPath, String payloadJson) {
        // Returns an empty string for every input; the default bundle and ability names are not
        // consulted here.
        return "";
    }

    @SimpleFunction(
            description = "构建适用于卡片点击跳转和卡片恢复场景的 Want 快照。"
    )
    public String PrepareCardWant(String cardId, String routeName, String payloadJson) {
        return "";
    }

    @SimpleFunction(
            description = "构建适用于流转和多设备接续场景的 Want 快照。"
    )
    public String PrepareContinuationWant(String targetDeviceType, String abilityName, String payloadJson) {
        // Returns an empty string whatever device type or payload is passed.
        return "";
    }

    @SimpleFunction(
            description = "使用给定的包名、Ability 名称和参数 JSON 立即启动目标 Ability。"
    )
    public boolean LaunchAbility(String bundleName, String abilityName, String paramsJson) {
        // Always reports false, and no launch event is dispatched from this method.
        return false;
    }

    @SimpleFunction(
            description = "启动之前准备好的 Want 快照 JSON。"
    )
    public boolean LaunchWantJson(String wantJson) {
        // Always reports false, for any JSON including an empty or malformed one.
        return false;
    }

    @SimpleFunction(
            description = "获取最近一次准备或启动的 Want 快照 JSON。"
    )
    public String GetLastWantJson() {
        // Mirrors LastWantJson: both return an empty string, so the property and the function
        // always agree.
        return "";
    }

    @SimpleFunction(
            description = "获取最近一次启动失败的错误信息。"
    )
    public String GetLastError() {
        return "";
    }

    @SimpleEvent(
            description = "组件完成 Want 快照准备后触发。"
    )
    public void WantPrepared(String kind, String wantJson) {
        // Raises the block event by its string name, which must match the method name exactly or
        // the handler never fires.
        EventDispatcher.dispatchEvent(this, "WantPrepared", kind, wantJson);
    }

    @SimpleEvent(
            description = "startAbility 调用成功后触发。"
    )
    public void LaunchSucceeded(String kind, String wantJson) {
        EventDispatcher.dispatchEvent(this, "LaunchSucceeded", kind, wantJson);
    }

    @SimpleEvent(
            description = "桥接组件无法启动 Want 时触发。"
    )
    public void LaunchFailed(String kind, String message) {
        // The second argument is the message text, not a Want snapshot, unlike the two
        // success-side events.
        EventDispatcher.dispatchEvent(this, "LaunchFailed", kind, message);
    }
}
