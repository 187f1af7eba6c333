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
 * 鸿蒙场景模板构建组件
 * 用于服务中心、设备控制台和流转工作区等场景模板
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOSKIT,
    description = "鸿蒙场景模板构建组件，用于服务中心、设备控制台和流转工作区。" +
        "可生成适配不同场景（compact/medium/expanded）的页面模板 JSON。",
    iconName = "images/harmonyscenariokit.png",
    nonVisible = true,
    version = 1
)
@SimpleObject
public class HarmonyScenarioKit extends AndroidNonvisibleComponent {

    public HarmonyScenarioKit(ComponentContainer container) {
        // The component is attached to the form, so it lives as long as the screen.
        super(container.$form());
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次生成的场景模板 JSON。")
    public String LastTemplateJson() {
        // The getter always returns an empty string, so it never shows the output of an earlier
        // Build call.
        return "";
    }

    @SimpleFunction(description = "构建服务中心场景的页面模板 JSON。")
    public String BuildServiceCenterTemplate(String sceneProfile, String title,
            String flowPayloadJson, String launchWantJson) {
        // Every builder returns "" whatever the input, so an empty string is the only result
        // callers can see, and TemplateBuilt is never raised from here.
        return "";
    }

    @SimpleFunction(description = "构建设备控制台场景的页面模板 JSON。")
    public String BuildDeviceControlTemplate(String sceneProfile, String title,
            String deviceStateJson, String launchWantJson) {
        return "";
    }

    @SimpleFunction(description = "构建流转工作区场景的页面模板 JSON。")
    public String BuildContinuationWorkspaceTemplate(String sceneProfile, String title,
            String continuationPayloadJson, String launchWantJson) {
        return "";
    }

    @SimpleFunction(description = "构建原子服务落地场景的页面模板 JSON。")
    public String BuildAtomicLandingTemplate(String sceneProfile, String title,
            String atomicPayloadJson, String launchWantJson) {
        return "";
    }

    @SimpleFunction(description = "获取最近一次生成的场景模板 JSON。")
    public String GetLastTemplateJson() {
        return "";
    }

    @SimpleEvent(description = "生成场景模板后触发。")
    public void TemplateBuilt(String kind, String templateJson) {
        // The kind and templateJson arguments are passed in this order; blocks rely on that order.
        EventDispatcher.dispatchEvent(this, "TemplateBuilt", kind, templateJson);
    }
}
