/*
 * Builds a single launch package JSON that joins a scene template, a scene theme and a prepared
 * Want snapshot for one of four scene kinds. Each Build function first writes the caller's bundle
 * and ability names into a private HarmonyBridge as its defaults, then asks the bridge for a Want.
 * It hands that Want to the scenario kit to get a template and passes both to pack. pack asks the
 * style kit for the theme, adds any extra fields, records the result in lastPackageJson and fires
 * LaunchPackageBuilt. The three helpers are created once per instance and reused by every call.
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
import com.google.appinventor.components.runtime.EventDispatcher;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component that turns Harmony scene templates into ready-to-use launch packages.
 */
@DesignerComponent(
        category = ComponentCategory.HARMONYOSKIT,
        description = "鸿蒙启动包构建组件，把场景模板、主题和 Want 入口打包成单个可分发的启动包 JSON，覆盖服务中心、设备控制、跨设备流转和原子服务四类场景。",
        iconName = "images/harmonylaunchkit.png",
        nonVisible = true,
        version = 1
)
@SimpleObject
public class HarmonyLaunchKit extends AndroidNonvisibleComponent {

    // The kits whose template, theme and Want a package joins.
    private final HarmonyScenarioKit scenarioKit;
    private final HarmonyStyleKit styleKit;
    /**
     * Used only to prepare Wants. Its defaults are overwritten at the start of every build.
     */
    private final HarmonyBridge bridge;
    /**
     * Holds the last package built, and a build that throws leaves it unchanged.
     */
    private String lastPackageJson = "";

    /**
     * Binds the component to the container's form.
     */
    public HarmonyLaunchKit(ComponentContainer container) {
        super(container.$form());
        // All three helpers are bound to the same form as this component.
        scenarioKit = new HarmonyScenarioKit(form);
        styleKit = new HarmonyStyleKit(form);
        bridge = new HarmonyBridge(form);
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "最近一次生成的启动包 JSON。"
    )
    public String LastPackageJson() {
        return lastPackageJson;
    }

    @SimpleFunction(
            description = "构建服务中心启动包 JSON。"
    )
    public String BuildServiceCenterLaunchPackage(
            String sceneProfile,
            String title,
            String routeName,
            String bundleName,
            String abilityName,
            String accentColorText,
            String cardId
    ) {
        // Must run before PrepareCardWant, which passes blank names and so takes its target
        // entirely from the bridge defaults set here.
        useNames(bundleName, abilityName);
        // The card Want carries cardId and routeName as its parameters. The payload text is blank,
        // so no other parameters are added.
        String want = bridge.PrepareCardWant(cardId, routeName, "");
        // The same Want text goes into the template call and into the package's want field.
        return pack("serviceCenter", want, scenarioKit.BuildServiceCenterTemplate(sceneProfile,
                title, "", want), sceneProfile, accentColorText);
    }

    @SimpleFunction(
            description = "构建设备控制启动包 JSON。"
    )
    public String BuildDeviceControlLaunchPackage(
            String sceneProfile,
            String title,
            String routeName,
            String bundleName,
            String abilityName,
            String accentColorText,
            String deviceStateJson
    ) {
        useNames(bundleName, abilityName);
        // routeName is passed as the atomic Want's entryPath, so it appears as
        // parameters.entryPath.
        String want = bridge.PrepareAtomicServiceWant(bundleName, abilityName, routeName, "");
        return pack("deviceControl", want, scenarioKit.BuildDeviceControlTemplate(sceneProfile,
                title, deviceStateJson, want), sceneProfile, accentColorText);
    }

    @SimpleFunction(
            description = "构建跨设备流转启动包 JSON。"
    )
    public String BuildContinuationLaunchPackage(
            String sceneProfile,
            String title,
            String targetDeviceType,
            String bundleName,
            String abilityName,
            String accentColorText,
            String packetJson,
            String routeName
    ) {
        // Note that routeName comes last here, unlike the other builders, so block sockets differ
        // in order.
        useNames(bundleName, abilityName);
        // The continuation Want takes its bundle from the default set by useNames and its ability
        // from abilityName, and targetDeviceType becomes a parameter.
        String want = bridge.PrepareContinuationWant(targetDeviceType, abilityName, "");
        // routeName does not enter the Want here and is added as a top-level package field
        // instead.
        return pack("continuation", want, scenarioKit.BuildContinuationWorkspaceTemplate(
                sceneProfile, title, packetJson, want), sceneProfile, accentColorText, "routeName",
                routeName);
    }

    @SimpleFunction(
            description = "构建原子服务启动包 JSON。"
    )
    public String BuildAtomicLaunchPackage(
            String sceneProfile,
            String title,
            String serviceId,
            String bundleName,
            String abilityName,
            String entryPath,
            String accentColorText,
            String paramsJson
    ) {
        useNames(bundleName, abilityName);
        // A malformed paramsJson makes the bridge return "", which pack turns into an empty want
        // object rather than failing the build.
        String want = bridge.PrepareAtomicServiceWant(bundleName, abilityName, entryPath, paramsJson);
        // serviceId becomes a top-level package field and does not enter the Want.
        return pack("atomic", want, scenarioKit.BuildAtomicLandingTemplate(sceneProfile, title,
                "", want), sceneProfile, accentColorText, "serviceId", serviceId);
    }

    @SimpleFunction(
            description = "获取最近一次生成的启动包 JSON。"
    )
    public String GetLastPackageJson() {
        // Agrees with LastPackageJson.
        return lastPackageJson;
    }

    /** A package's names come from its own call only, never from an earlier package's. */
    private void useNames(String bundleName, String abilityName) {
        // Names are stored as given. The bridge trims only names passed to its Prepare functions,
        // so a name that reaches a Want through these defaults keeps any surrounding spaces.
        bridge.DefaultBundleName(bundleName);
        bridge.DefaultAbilityName(abilityName);
    }

    /** A package is {"kind", "template", "theme", "want", ...extra fields}. */
    private String pack(String kind, String wantJson, String templateJson, String sceneProfile,
            String accentColorText, String... extras) {
        try {
            // The template and theme texts must parse as JSON objects. Otherwise the JSONException
            // becomes an IllegalStateException, and neither a package nor an event is produced.
            JSONObject pack = new JSONObject()
                    .put("kind", kind)
                    .put("template", new JSONObject(templateJson))
                    .put("theme", new JSONObject(styleKit.BuildSceneTheme(sceneProfile, "",
                            accentColorText)))
                    .put("want", wantJson.isEmpty() ? new JSONObject() : new JSONObject(wantJson));
            // Extras are key/value pairs added after the four fixed keys. A trailing key is
            // ignored, and a null value becomes "".
            for (int i = 0; i + 1 < extras.length; i += 2) {
                pack.put(extras[i], extras[i + 1] == null ? "" : extras[i + 1]);
            }
            lastPackageJson = pack.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Fired only after lastPackageJson is set, so handlers reading LastPackageJson see this
        // package.
        LaunchPackageBuilt(kind, lastPackageJson);
        return lastPackageJson;
    }

    @SimpleEvent(
            description = "生成启动包后触发。"
    )
    public void LaunchPackageBuilt(String kind, String packageJson) {
        // The name string must equal the method name for handlers to be found.
        EventDispatcher.dispatchEvent(this, "LaunchPackageBuilt", kind, packageJson);
    }
}
