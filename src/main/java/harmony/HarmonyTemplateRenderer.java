/*
 * Expands a template's section list into runtime layout components: one vertical root arrangement
 * inside a named container and one vertical child arrangement per section. MaterializeTemplate
 * checks the container and reads every section name before creating anything, so a failure leaves
 * the screen unchanged and raises TemplateMaterializeFailed. On success it registers the
 * components under predictable names, records the root name and count, and raises
 * TemplateMaterialized. HarmonyStyleKit finds the section children again through these names.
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
import android.widget.LinearLayout;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.HVArrangement;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Both fields are set only after a successful expansion, so a failed call leaves the previous
     * values.
     */
    private String lastRootName = "";
    private int lastComponentCount = 0;

    public HarmonyTemplateRenderer(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次生成的根布局名称。")
    public String LastRootName() {
        return lastRootName;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次模板落地生成的组件数量。")
    public int LastComponentCount() {
        return lastComponentCount;
    }

    @SimpleFunction(description = "将鸿蒙场景模板展开为目标容器下的布局骨架。")
    public boolean MaterializeTemplate(String containerName, String templateJson, String namePrefix) {
        Component target = form.findComponent(containerName);
        // The target must be able to hold children, such as an arrangement or the screen itself.
        if (!(target instanceof ComponentContainer)) {
            TemplateMaterializeFailed("找不到目标容器：" + containerName);
            return false;
        }
        List<String> sections = new ArrayList<>();
        try {
            // Reading every name first means a malformed section entry fails before any component
            // is created.
            JSONArray array = new JSONObject(templateJson).getJSONArray("sections");
            for (int i = 0; i < array.length(); i++) {
                sections.add(array.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            TemplateMaterializeFailed("模板 JSON 无效：" + e.getMessage());
            return false;
        }
        // The root is a vertical arrangement named after the prefix; each section gets a child
        // named <root>_<section name>, so blocks and the style kit can find them again.
        String rootName = namePrefix == null || namePrefix.trim().isEmpty()
            ? "template" : namePrefix.trim();
        // With prefix "svc" and sections header, services, entry this creates svc, svc_header,
        // svc_services and svc_entry; a blank prefix uses "template" as the root name.
        HVArrangement root = new HVArrangement((ComponentContainer) target, LinearLayout.VERTICAL);
        // Registering under a name lets findComponent, and so blocks and HarmonyStyleKit, reach
        // the new arrangement.
        form.registerComponent(rootName, root);
        for (String section : sections) {
            form.registerComponent(rootName + "_" + section,
                new HVArrangement(root, LinearLayout.VERTICAL));
        }
        lastRootName = rootName;
        // Counts the section children plus the root, so three sections give 4.
        lastComponentCount = sections.size() + 1;
        TemplateMaterialized(lastRootName, lastComponentCount);
        return true;
    }

    @SimpleFunction(description = "获取最近一次生成的根布局名称。")
    public String GetLastRootName() {
        return lastRootName;
    }

    @SimpleFunction(description = "获取最近一次生成的组件数量。")
    public int GetLastComponentCount() {
        return lastComponentCount;
    }

    @SimpleEvent(description = "模板展开为运行时组件后触发。")
    public void TemplateMaterialized(String rootName, int componentCount) {
        EventDispatcher.dispatchEvent(this, "TemplateMaterialized", rootName, componentCount);
    }

    @SimpleEvent(description = "模板无法落地生成时触发。")
    public void TemplateMaterializeFailed(String message) {
        EventDispatcher.dispatchEvent(this, "TemplateMaterializeFailed", message);
    }
}
