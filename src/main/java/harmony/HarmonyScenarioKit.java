/*
 * Builds JSON page templates for four scene kinds from a scene profile, a title and two payload
 * strings. Each public builder passes its fixed kind and content-section name to build. build
 * stores the result in lastTemplateJson, raises TemplateBuilt and returns it. parse turns each
 * payload into a JSON value or keeps it as plain text. The section names are what
 * HarmonyTemplateRenderer turns into child arrangements and what HarmonyStyleKit looks up again.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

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

    /**
     * Empty until the first build and replaced by every later one, regardless of kind.
     */
    private String lastTemplateJson = "";

    public HarmonyScenarioKit(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次生成的场景模板 JSON。")
    public String LastTemplateJson() {
        return lastTemplateJson;
    }

    @SimpleFunction(description = "构建服务中心场景的页面模板 JSON。")
    public String BuildServiceCenterTemplate(String sceneProfile, String title,
            String flowPayloadJson, String launchWantJson) {
        // Service-center templates name their content section "services"; the other builders
        // differ only in kind and this name.
        return build("serviceCenter", sceneProfile, title, "services", flowPayloadJson, launchWantJson);
    }

    @SimpleFunction(description = "构建设备控制台场景的页面模板 JSON。")
    public String BuildDeviceControlTemplate(String sceneProfile, String title,
            String deviceStateJson, String launchWantJson) {
        return build("deviceControl", sceneProfile, title, "devices", deviceStateJson, launchWantJson);
    }

    @SimpleFunction(description = "构建流转工作区场景的页面模板 JSON。")
    public String BuildContinuationWorkspaceTemplate(String sceneProfile, String title,
            String continuationPayloadJson, String launchWantJson) {
        return build("continuation", sceneProfile, title, "workspace", continuationPayloadJson,
            launchWantJson);
    }

    @SimpleFunction(description = "构建原子服务落地场景的页面模板 JSON。")
    public String BuildAtomicLandingTemplate(String sceneProfile, String title,
            String atomicPayloadJson, String launchWantJson) {
        return build("atomicLanding", sceneProfile, title, "landing", atomicPayloadJson, launchWantJson);
    }

    @SimpleFunction(description = "获取最近一次生成的场景模板 JSON。")
    public String GetLastTemplateJson() {
        return lastTemplateJson;
    }

    /**
     * A template is {"kind", "sceneProfile", "title", "sections": [header, content, entry]}; each
     * section has a "name" (the renderer makes one child per section), the content section carries
     * the payload under "data" and the entry section the launch Want under "want". Payloads that
     * are not JSON are kept as text.
     */
    private String build(String kind, String sceneProfile, String title, String contentName,
            String payloadJson, String launchWantJson) {
        try {
            // The order header, content, entry is the order in which the renderer creates the
            // section children. A null title becomes an empty header text.
            JSONArray sections = new JSONArray()
                .put(new JSONObject().put("name", "header").put("text", title == null ? "" : title))
                .put(new JSONObject().put("name", contentName).put("data", parse(payloadJson)))
                .put(new JSONObject().put("name", "entry").put("want", parse(launchWantJson)));
            // A null or blank profile becomes "compact"; any other value is trimmed and
            // lower-cased without checking it, so " Expanded " becomes "expanded".
            lastTemplateJson = new JSONObject()
                .put("kind", kind)
                .put("sceneProfile", sceneProfile == null || sceneProfile.trim().isEmpty()
                    ? "compact" : sceneProfile.trim().toLowerCase())
                .put("title", title == null ? "" : title)
                .put("sections", sections)
                .toString();
        } catch (JSONException e) {
            // Wrapped in an unchecked exception so the builders need not declare JSONException.
            throw new IllegalStateException(e);
        }
        // Raised after the field is updated, so a handler that reads LastTemplateJson sees the new
        // template.
        TemplateBuilt(kind, lastTemplateJson);
        return lastTemplateJson;
    }

    private static Object parse(String json) {
        // A null or blank payload becomes an empty object rather than null.
        if (json == null || json.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            JSONTokener tokener = new JSONTokener(json);
            // For input such as {"a":1} x, nextValue reads the object but nextClean then finds the
            // x, so the whole input is kept as text.
            Object value = tokener.nextValue();
            // Only a whole input that is one JSON value is taken as JSON.
            return tokener.nextClean() == 0 ? value : json;
        } catch (JSONException e) {
            // Malformed input, such as an unclosed brace, is kept as raw text instead of failing
            // the build.
            return json;
        }
    }

    @SimpleEvent(description = "生成场景模板后触发。")
    public void TemplateBuilt(String kind, String templateJson) {
        EventDispatcher.dispatchEvent(this, "TemplateBuilt", kind, templateJson);
    }
}
