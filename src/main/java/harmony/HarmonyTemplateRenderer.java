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
 * 鸿蒙模板落地组件
 * 将场景模板 JSON 展开为运行时布局骨架
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOSKIT,
    description = "鸿蒙模板落地组件，可将场景模板（HarmonyScenarioKit 生成）展开为运行时布局骨架，" +
        "生成的组件名称具备可预测前缀，便于在积木应用中继续补充属性和逻辑。",
    iconName = "images/harmonytemplaterenderer.png",
    nonVisible = true,
    version = 1
)
@SimpleObject
public class HarmonyTemplateRenderer extends AndroidNonvisibleComponent {

    public HarmonyTemplateRenderer(ComponentContainer container) {
        // The component is attached to the form, as the other kit components are.
        super(container.$form());
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次生成的根布局名称。")
    public String LastRootName() {
        return "";
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次模板落地生成的组件数量。")
    public int LastComponentCount() {
        return 0;
    }

    @SimpleFunction(description = "将鸿蒙场景模板展开为目标容器下的布局骨架。")
    public boolean MaterializeTemplate(String containerName, String templateJson, String namePrefix) {
        // The result is always false, and neither TemplateMaterialized nor
        // TemplateMaterializeFailed is raised.
        return false;
    }

    @SimpleFunction(description = "获取最近一次生成的根布局名称。")
    public String GetLastRootName() {
        // The getter methods duplicate the LastRootName and LastComponentCount properties; keep
        // their return values the same.
        return "";
    }

    @SimpleFunction(description = "获取最近一次生成的组件数量。")
    public int GetLastComponentCount() {
        return 0;
    }

    @SimpleEvent(description = "模板展开为运行时组件后触发。")
    public void TemplateMaterialized(String rootName, int componentCount) {
        // The root name and count are sent in the same order as the Last* getters expose them.
        EventDispatcher.dispatchEvent(this, "TemplateMaterialized", rootName, componentCount);
    }

    @SimpleEvent(description = "模板无法落地生成时触发。")
    public void TemplateMaterializeFailed(String message) {
        EventDispatcher.dispatchEvent(this, "TemplateMaterializeFailed", message);
    }
}
