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
 * Non-visible App Inventor component grouping four workspace compositions. It keeps no fields, so
 * every getter below returns a fixed value rather than results from an earlier call.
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
     * Only the container's form is passed to the base class. The container itself is not stored,
     * so containerName in the Compose methods is the only link to a target layout.
     */
    public HarmonyWorkspaceKit(ComponentContainer container) {
        super(container.$form());
    }

    /**
     * Returns an empty string on every call. Callers cannot yet tell "never composed" from
     * "composed with an empty template".
     */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "最近一次生成的场景模板 JSON。")
    public String LastTemplateJson() {
        return "";
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "最近一次生成的主题 JSON。")
    public String LastThemeJson() {
        return "";
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "最近一次生成的根布局名称。")
    public String LastRootName() {
        return "";
    }

    /**
     * Fixed at 0. It matches the count reported by WorkspaceComposed only when that event reports
     * zero.
     */
    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "最近一次工作区落地生成的组件数量。")
    public int LastComponentCount() {
        return 0;
    }

    /**
     * All four Compose methods share one parameter order: container, scene profile, title,
     * scenario payload JSON, launch want JSON, accent colour text, name prefix. Keep the order
     * identical across them, because blocks bind arguments by position. As written, this returns
     * false and raises no event.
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
        return false;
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
        return false;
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
        return false;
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
        return false;
    }

    /**
     * Duplicates the LastTemplateJson property as a callable block. Both must change together so
     * the property and the function never disagree.
     */
    @SimpleFunction(description = "获取最近一次生成的场景模板 JSON。")
    public String GetLastTemplateJson() {
        return "";
    }

    @SimpleFunction(description = "获取最近一次生成的主题 JSON。")
    public String GetLastThemeJson() {
        return "";
    }

    @SimpleFunction(description = "获取最近一次生成的根布局名称。")
    public String GetLastRootName() {
        return "";
    }

    @SimpleFunction(description = "获取最近一次工作区落地生成的组件数量。")
    public int GetLastComponentCount() {
        return 0;
    }

    /**
     * kind identifies which Compose variant finished. The event name passed to dispatchEvent must
     * match the method name exactly, or the block handler never fires.
     */
    @SimpleEvent(description = "工作区编排完成后触发。")
    public void WorkspaceComposed(String kind, String rootName, int componentCount) {
        EventDispatcher.dispatchEvent(this, "WorkspaceComposed", kind, rootName, componentCount);
    }

    /**
     * Counterpart of WorkspaceComposed for failures. The same string-name rule applies to
     * "WorkspaceComposeFailed".
     */
    @SimpleEvent(description = "工作区编排失败时触发。")
    public void WorkspaceComposeFailed(String kind, String message) {
        EventDispatcher.dispatchEvent(this, "WorkspaceComposeFailed", kind, message);
    }
}
