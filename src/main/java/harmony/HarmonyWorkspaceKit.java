/*
 * Builds a themed layout skeleton under a named container in one call. Each public Compose method
 * asks the scenario kit for a template JSON of its own kind and passes it to one shared private
 * step. That step builds a theme with the style kit and has the renderer materialise the template.
 * It then reads back the root name and component count and applies the theme to that root. Results
 * of the latest call live in four fields that both the properties and the Get functions return. A
 * failed materialisation raises WorkspaceComposeFailed and returns false.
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

/**
 * Non-visible App Inventor component grouping four workspace compositions; the getters below
 * return the results of the latest one.
 */
@DesignerComponent(
        version = 1,
        description = "鸿蒙一站式工作区编排组件，整合场景模板（ScenarioKit）、主题样式（StyleKit）与模板落地（TemplateRenderer），"
                + "一次调用即可在目标容器下生成带主题的完整布局骨架。",
        category = ComponentCategory.HARMONYOSKIT,
        nonVisible = true,
        iconName = "images/harmonyworkspacekit.png")
@SimpleObject
public class HarmonyWorkspaceKit extends AndroidNonvisibleComponent {

    /**
     * The three helpers are created once in the constructor on this component's form and kept for
     * its lifetime; compose calls them in a fixed order.
     */
    private final HarmonyScenarioKit scenarioKit;
    private final HarmonyStyleKit styleKit;
    private final HarmonyTemplateRenderer renderer;
    /**
     * These start empty or zero and change only inside compose. After a failed call the template
     * and theme fields already hold the new values, while the root name and count keep those of
     * the last success.
     */
    private String lastTemplateJson = "";
    private String lastThemeJson = "";
    private String lastRootName = "";
    private int lastComponentCount = 0;

    public HarmonyWorkspaceKit(ComponentContainer container) {
        super(container.$form());
        // Each helper is built on this component's form, so the names it creates or looks up
        // belong to the same screen.
        scenarioKit = new HarmonyScenarioKit(form);
        styleKit = new HarmonyStyleKit(form);
        renderer = new HarmonyTemplateRenderer(form);
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "最近一次生成的场景模板 JSON。")
    public String LastTemplateJson() {
        // Reads the same field as GetLastTemplateJson, so the property and the function always
        // agree.
        return lastTemplateJson;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "最近一次生成的主题 JSON。")
    public String LastThemeJson() {
        return lastThemeJson;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "最近一次生成的根布局名称。")
    public String LastRootName() {
        return lastRootName;
    }

    /** The count that the latest WorkspaceComposed reported. */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "最近一次工作区落地生成的组件数量。")
    public int LastComponentCount() {
        return lastComponentCount;
    }

    /**
     * All four Compose methods share one parameter order: container, scene profile, title,
     * scenario payload JSON, launch want JSON, accent colour text, name prefix. Keep the order
     * identical across them, because blocks bind arguments by position.
     */
    @SimpleFunction(description = "一站式编排服务中心工作区（模板+主题+落地）。")
    public boolean ComposeServiceCenterWorkspace(
            String containerName,
            String sceneProfile,
            String title,
            String flowPayloadJson,
            String launchWantJson,
            String accentColorText,
            String namePrefix) {
        // The scenario kit builds the template before compose runs, so its text is stored even
        // when materialisation later fails; "serviceCenter" is the kind reported in both events.
        return compose("serviceCenter", containerName, scenarioKit.BuildServiceCenterTemplate(sceneProfile, title,
                flowPayloadJson, launchWantJson), sceneProfile, accentColorText, namePrefix);
    }

    @SimpleFunction(description = "一站式编排设备控制台工作区（模板+主题+落地）。")
    public boolean ComposeDeviceControlWorkspace(
            String containerName,
            String sceneProfile,
            String title,
            String deviceStateJson,
            String launchWantJson,
            String accentColorText,
            String namePrefix) {
        // Same flow as the service centre method; only the template builder and the kind
        // "deviceControl" differ.
        return compose("deviceControl", containerName, scenarioKit.BuildDeviceControlTemplate(sceneProfile, title,
                deviceStateJson, launchWantJson), sceneProfile, accentColorText, namePrefix);
    }

    @SimpleFunction(description = "一站式编排流转工作区（模板+主题+落地）。")
    public boolean ComposeContinuationWorkspace(
            String containerName,
            String sceneProfile,
            String title,
            String continuationPayloadJson,
            String launchWantJson,
            String accentColorText,
            String namePrefix) {
        // The kind "continuation" lets one pair of event handlers tell this workspace apart from
        // the other three.
        return compose("continuation", containerName, scenarioKit.BuildContinuationWorkspaceTemplate(sceneProfile, title,
                continuationPayloadJson, launchWantJson), sceneProfile, accentColorText, namePrefix);
    }

    @SimpleFunction(description = "一站式编排原子服务落地工作区（模板+主题+落地）。")
    public boolean ComposeAtomicLandingWorkspace(
            String containerName,
            String sceneProfile,
            String title,
            String atomicPayloadJson,
            String launchWantJson,
            String accentColorText,
            String namePrefix) {
        // Reported as kind "atomicLanding"; the payload goes only to the template builder, not to
        // compose.
        return compose("atomicLanding", containerName, scenarioKit.BuildAtomicLandingTemplate(sceneProfile, title,
                atomicPayloadJson, launchWantJson), sceneProfile, accentColorText, namePrefix);
    }

    /** Themes and materialises the template in the container, then applies the theme to it. */
    private boolean compose(String kind, String containerName, String templateJson,
            String sceneProfile, String accentColorText, String namePrefix) {
        // Stored before anything can fail, so LastTemplateJson reflects this call whatever its
        // outcome.
        lastTemplateJson = templateJson;
        // The theme is built before materialising, so LastThemeJson also changes on a failed call.
        lastThemeJson = styleKit.BuildSceneTheme(sceneProfile, "", accentColorText);
        // Nothing is themed or counted when the renderer reports failure; the failure event names
        // the container to help locate the problem.
        if (!renderer.MaterializeTemplate(containerName, templateJson, namePrefix)) {
            WorkspaceComposeFailed(kind, "无法在容器 " + containerName + " 下落地模板");
            return false;
        }
        // The renderer keeps the root name and count of its own latest call, so they are read only
        // after it succeeds; reading earlier would return the previous workspace's values.
        lastRootName = renderer.LastRootName();
        lastComponentCount = renderer.LastComponentCount();
        // The theme goes onto the root the renderer just created, matched against the same
        // template; its result is not checked, so WorkspaceComposed still fires.
        styleKit.ApplyThemeToTemplate(lastRootName, templateJson, lastThemeJson);
        // Raised after every field is updated, so a handler that reads the properties sees this
        // workspace's values.
        WorkspaceComposed(kind, lastRootName, lastComponentCount);
        return true;
    }

    @SimpleFunction(description = "获取最近一次生成的场景模板 JSON。")
    public String GetLastTemplateJson() {
        return lastTemplateJson;
    }

    @SimpleFunction(description = "获取最近一次生成的主题 JSON。")
    public String GetLastThemeJson() {
        return lastThemeJson;
    }

    @SimpleFunction(description = "获取最近一次生成的根布局名称。")
    public String GetLastRootName() {
        return lastRootName;
    }

    @SimpleFunction(description = "获取最近一次工作区落地生成的组件数量。")
    public int GetLastComponentCount() {
        // Returns the same count that the LastComponentCount property exposes.
        return lastComponentCount;
    }

    @SimpleEvent(description = "工作区编排完成后触发。")
    public void WorkspaceComposed(String kind, String rootName, int componentCount) {
        EventDispatcher.dispatchEvent(this, "WorkspaceComposed", kind, rootName, componentCount);
    }

    @SimpleEvent(description = "工作区编排失败时触发。")
    public void WorkspaceComposeFailed(String kind, String message) {
        // Carries the kind and a message that names the container; the Compose call also returns
        // false.
        EventDispatcher.dispatchEvent(this, "WorkspaceComposeFailed", kind, message);
    }
}
