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
 * 鸿蒙样式构建组件
 * 根据场景档位和强调色生成主题 JSON，可应用到模板和当前屏幕
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOSKIT,
    description = "鸿蒙场景样式组件，根据场景档位和强调色生成主题 JSON，" +
        "并可将主题应用到模板落地结果或当前屏幕，实现统一的视觉风格。",
    iconName = "images/harmonystylekit.png",
    nonVisible = true,
    version = 1
)
@SimpleObject
public class HarmonyStyleKit extends AndroidNonvisibleComponent {

    public HarmonyStyleKit(ComponentContainer container) {
        // The component is attached to the form, as the other kit components are.
        super(container.$form());
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次生成的主题 JSON。")
    public String LastThemeJson() {
        return "";
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次主题应用所影响的组件数量。")
    public int LastAppliedCount() {
        // The value is always 0, so blocks cannot tell a run that did nothing from a run that was
        // never made.
        return 0;
    }

    @SimpleFunction(description = "根据场景档位、风格和强调色构建主题 JSON。")
    public String BuildSceneTheme(String sceneProfile, String flavor, String accentColorText) {
        return "";
    }

    @SimpleFunction(description = "将主题应用到模板落地生成的布局上。")
    public boolean ApplyThemeToTemplate(String rootName, String templateJson, String themeJson) {
        // Both apply methods always return false and raise neither ThemeApplied nor
        // ThemeApplyFailed, so callers get no other signal.
        return false;
    }

    @SimpleFunction(description = "将主题应用到当前屏幕。")
    public boolean ApplyThemeToForm(String themeJson) {
        return false;
    }

    @SimpleFunction(description = "获取最近一次生成的主题 JSON。")
    public String GetLastThemeJson() {
        // This method mirrors the LastThemeJson property; keep the two in step if either one
        // changes.
        return "";
    }

    @SimpleFunction(description = "获取最近一次主题应用所影响的组件数量。")
    public int GetLastAppliedCount() {
        return 0;
    }

    @SimpleEvent(description = "生成主题后触发。")
    public void ThemeBuilt(String flavor, String themeJson) {
        EventDispatcher.dispatchEvent(this, "ThemeBuilt", flavor, themeJson);
    }

    @SimpleEvent(description = "主题应用完成后触发。")
    public void ThemeApplied(String rootName, int componentCount) {
        // componentCount is an int to match LastAppliedCount, so the two values can be compared
        // directly.
        EventDispatcher.dispatchEvent(this, "ThemeApplied", rootName, componentCount);
    }

    @SimpleEvent(description = "主题应用失败时触发。")
    public void ThemeApplyFailed(String message) {
        EventDispatcher.dispatchEvent(this, "ThemeApplyFailed", message);
    }
}
