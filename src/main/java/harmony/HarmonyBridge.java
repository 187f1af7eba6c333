/*
 * Builds Want snapshots, which are JSON objects holding a kind, a target bundle name, an ability
 * name and a parameters object, and starts them as explicit Android activities. All three Prepare
 * functions and LaunchAbility go through want, which merges payload JSON with the scenario's own
 * fields and fills blank names from the designer defaults. Both preparing and launching record the
 * snapshot text in lastWantJson. Launch failures record a message in lastError and fire
 * LaunchFailed. A snapshot returned by a Prepare function can later be handed to LaunchWantJson as
 * it is.
 */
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
import android.content.Intent;
import com.google.appinventor.components.runtime.EventDispatcher;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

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
     * Used by want whenever a call passes a null or blank bundle name. It is stored as given,
     * without trimming, so surrounding spaces here reach the Want, while a passed name is trimmed.
     */
    private String defaultBundleName = "";
    private String defaultAbilityName = "";
    /**
     * Shared by prepare and launch, it holds the text of whichever snapshot was prepared or
     * launched last. A prepare with a malformed payload leaves it as it was.
     */
    private String lastWantJson = "";
    /**
     * Written by failed and by prepare when the payload JSON is malformed. Successful calls do not
     * reset it, so it can still hold an older message.
     */
    private String lastError = "";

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
        return lastWantJson;
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "最近一次启动失败的错误信息。"
    )
    public String LastError() {
        return lastError;
    }

    @SimpleFunction(
            description = "构建适用于原子服务轻入口场景的 Want 快照。"
    )
    public String PrepareAtomicServiceWant(String bundleName, String abilityName, String entryPath, String payloadJson) {
        // The entry path is added to the parameters after the payload is parsed, so it overwrites
        // any entryPath key in payloadJson. For a payload of {"entryPath":"a"} and an entryPath of
        // "b", parameters.entryPath is "b".
        return prepare("atomic", bundleName, abilityName, payloadJson, "entryPath", entryPath);
    }

    @SimpleFunction(
            description = "构建适用于卡片点击跳转和卡片恢复场景的 Want 快照。"
    )
    public String PrepareCardWant(String cardId, String routeName, String payloadJson) {
        // Both names are passed blank, so a card Want always takes its target from
        // DefaultBundleName and DefaultAbilityName.
        return prepare("card", "", "", payloadJson, "cardId", cardId, "routeName", routeName);
    }

    @SimpleFunction(
            description = "构建适用于流转和多设备接续场景的 Want 快照。"
    )
    public String PrepareContinuationWant(String targetDeviceType, String abilityName, String payloadJson) {
        // Only the bundle name is blank here, so the target bundle always comes from
        // DefaultBundleName, while a non-blank abilityName replaces the default ability.
        return prepare("continuation", "", abilityName, payloadJson, "targetDeviceType",
                targetDeviceType);
    }

    @SimpleFunction(
            description = "使用给定的包名、Ability 名称和参数 JSON 立即启动目标 Ability。"
    )
    public boolean LaunchAbility(String bundleName, String abilityName, String paramsJson) {
        try {
            // A paramsJson that fails to parse surfaces here as LaunchFailed with kind "ability".
            // A missing target name or a failed start is reported inside launch with the same
            // kind.
            return launch(want("ability", bundleName, abilityName, paramsJson));
        } catch (JSONException e) {
            return failed("ability", "参数 JSON 无效：" + e.getMessage());
        }
    }

    @SimpleFunction(
            description = "启动之前准备好的 Want 快照 JSON。"
    )
    public boolean LaunchWantJson(String wantJson) {
        try {
            // The snapshot is launched as parsed, and its names are not refilled from the
            // defaults, so a snapshot whose bundleName or abilityName is blank fails inside
            // launch.
            return launch(new JSONObject(wantJson));
        } catch (JSONException e) {
            return failed("want", "Want JSON 无效：" + e.getMessage());
        }
    }

    /**
     * A Want snapshot is {"kind", "bundleName", "abilityName", "parameters": {...}}; blank names
     * fall back to the defaults, and the extra key/value pairs join the parameters.
     */
    private JSONObject want(String kind, String bundleName, String abilityName, String paramsJson,
            String... extras) throws JSONException {
        // Null, empty or whitespace-only payload text gives an empty parameters object rather than
        // a parse error. Any other malformed text throws JSONException to the caller.
        JSONObject parameters = paramsJson == null || paramsJson.trim().isEmpty()
                ? new JSONObject() : new JSONObject(paramsJson);
        // Extras are read as key/value pairs, and a trailing key without a value is ignored. A
        // null value is stored as an empty string, so the key still appears.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            parameters.put(extras[i], extras[i + 1] == null ? "" : extras[i + 1]);
        }
        return new JSONObject()
                .put("kind", kind)
                .put("bundleName", blank(bundleName) ? defaultBundleName : bundleName.trim())
                .put("abilityName", blank(abilityName) ? defaultAbilityName : abilityName.trim())
                .put("parameters", parameters);
    }

    private String prepare(String kind, String bundleName, String abilityName, String payloadJson,
            String... extras) {
        try {
            // The new snapshot replaces lastWantJson before WantPrepared fires, so handlers
            // reading LastWantJson see the same text as the event argument.
            lastWantJson = want(kind, bundleName, abilityName, payloadJson, extras).toString();
        } catch (JSONException e) {
            lastError = "载荷 JSON 无效：" + e.getMessage();
            // A malformed payload returns an empty string and fires no event, so callers must
            // check for "" or read LastError.
            return "";
        }
        WantPrepared(kind, lastWantJson);
        return lastWantJson;
    }

    /** Starts the Want's ability as an Android activity, its parameters as extras. */
    private boolean launch(JSONObject want) {
        // Snapshots passed to LaunchWantJson may lack a kind, and then events report "want".
        String kind = want.optString("kind", "want");
        String bundleName = want.optString("bundleName");
        String abilityName = want.optString("abilityName");
        if (blank(bundleName) || blank(abilityName)) {
            return failed(kind, "缺少目标包名或 Ability 名称");
        }
        // setClassName makes the Intent explicit: the bundle name is the target package and the
        // ability name is the class started inside it.
        Intent intent = new Intent().setClassName(bundleName, abilityName);
        JSONObject parameters = want.optJSONObject("parameters");
        if (parameters != null) {
            for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each parameter travels as a string extra, because optString converts it to text,
                // so a receiving activity reads numbers and nested objects as their text.
                intent.putExtra(key, parameters.optString(key));
            }
        }
        // Recorded before the start attempt, so LastWantJson shows the attempted Want even when
        // startActivity throws.
        lastWantJson = want.toString();
        try {
            form.startActivity(intent);
        } catch (RuntimeException e) {
            return failed(kind, "启动失败：" + e.getMessage());
        }
        LaunchSucceeded(kind, lastWantJson);
        return true;
    }

    /**
     * Stores the message before firing LaunchFailed, so a handler reading LastError sees this
     * message. Returning false lets every failure path end with return failed(...).
     */
    private boolean failed(String kind, String message) {
        lastError = message;
        LaunchFailed(kind, message);
        return false;
    }

    private static boolean blank(String s) {
        // Whitespace-only names count as blank, so "  " falls back to the default just as null or
        // "" does.
        return s == null || s.trim().isEmpty();
    }

    @SimpleFunction(
            description = "获取最近一次准备或启动的 Want 快照 JSON。"
    )
    public String GetLastWantJson() {
        // Mirrors LastWantJson, so the property and the function always agree.
        return lastWantJson;
    }

    @SimpleFunction(
            description = "获取最近一次启动失败的错误信息。"
    )
    public String GetLastError() {
        return lastError;
    }

    @SimpleEvent(
            description = "组件完成 Want 快照准备后触发。"
    )
    public void WantPrepared(String kind, String wantJson) {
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
        EventDispatcher.dispatchEvent(this, "LaunchFailed", kind, message);
    }
}
