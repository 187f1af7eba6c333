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

    /**
     * Binds the component to the container's form; the class holds no fields of its own.
     */
    public HarmonyLaunchKit(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "最近一次生成的启动包 JSON。"
    )
    public String LastPackageJson() {
        // Always an empty string, even after a Build call, because no package is stored.
        return "";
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
        // Returns an empty string for any argument set, including a blank or malformed accent
        // colour.
        return "";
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
        // Returns an empty string; the device state JSON is neither parsed nor validated.
        return "";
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
        // Returns an empty string. Note that routeName comes last here, unlike the other builders,
        // so block sockets differ in order.
        return "";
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
        // Returns an empty string for every combination of service id, entry path and parameters.
        return "";
    }

    @SimpleFunction(
            description = "获取最近一次生成的启动包 JSON。"
    )
    public String GetLastPackageJson() {
        // Agrees with LastPackageJson: both always return an empty string.
        return "";
    }

    @SimpleEvent(
            description = "生成启动包后触发。"
    )
    public void LaunchPackageBuilt(String kind, String packageJson) {
        // The name string must equal the method name for handlers to be found; LaunchPackageBuilt
        // is never raised by the builders above.
        EventDispatcher.dispatchEvent(this, "LaunchPackageBuilt", kind, packageJson);
    }
}
