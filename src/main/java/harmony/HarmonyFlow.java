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
 * Component that packages Harmony flow, atomic, and state-sync payloads.
 */
@DesignerComponent(
        category = ComponentCategory.HARMONYOSKIT,
        description = "鸿蒙流转载荷构建组件，用于原子服务路由、服务卡片和跨设备流转。支持状态缓存、状态包导入导出以及流转命令构建，所有流转数据标准化为 JSON 载荷。",
        iconName = "images/harmonyflow.png",
        nonVisible = true,
        version = 1
)
@SimpleObject
public class HarmonyFlow extends AndroidNonvisibleComponent {

    /**
     * Binds the component to the container's form; no state is set up beyond what the superclass
     * does.
     */
    public HarmonyFlow(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "当前流转状态中已缓存的键数量。"
    )
    public int StateSize() {
        // Always 0, even after SetStateValue, since no key store is kept in this class.
        return 0;
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "最近一次生成的鸿蒙流转载荷 JSON。"
    )
    public String LastPayload() {
        // Always an empty string; no payload is retained between calls.
        return "";
    }

    @SimpleFunction(
            description = "按键名保存一项流转状态值。"
    )
    public void SetStateValue(String key, String value) {
    }

    @SimpleFunction(
            description = "按键名读取一项流转状态值。"
    )
    public String GetStateValue(String key) {
        // Returns an empty string for every key, so a missing key and a key saved with an empty
        // value look the same.
        return "";
    }

    @SimpleFunction(
            description = "按键名删除已保存的状态值。"
    )
    public void RemoveStateValue(String key) {
    }

    @SimpleFunction(
            description = "清空当前缓存的全部流转状态。"
    )
    public void ClearState() {
    }

    @SimpleFunction(
            description = "将当前流转状态导出为可携带的鸿蒙状态包。"
    )
    public String ExportStatePacket(String flowName, String routeName) {
        return "";
    }

    @SimpleFunction(
            description = "导入之前导出的鸿蒙状态包。"
    )
    public boolean ImportStatePacket(String packetJson) {
        // Always false, and StatePacketImported is never raised from here, for any packet text.
        return false;
    }

    @SimpleFunction(
            description = "构建用于启动或恢复原子服务的路由载荷。"
    )
    public String BuildAtomicServicePayload(String serviceId, String entryPath, String paramsJson) {
        // Returns an empty string for any service id, entry path or parameters.
        return "";
    }

    @SimpleFunction(
            description = "基于当前状态构建服务卡片模型。"
    )
    public String BuildCardModel(String cardId, String title, String subtitle, String routeName) {
        return "";
    }

    @SimpleFunction(
            description = "构建跨设备流转命令封装。"
    )
    public String BuildContinuationCommand(String targetDeviceType, String abilityName, String packetJson) {
        // Returns an empty string; the packet JSON passed in is not parsed or checked.
        return "";
    }

    @SimpleFunction(
            description = "获取最近一次生成的载荷。"
    )
    public String GetLastPayload() {
        // Kept in step with LastPayload: both always return an empty string.
        return "";
    }

    @SimpleEvent(
            description = "每次生成新的载荷封装时触发。"
    )
    public void FlowPayloadBuilt(String kind, String payloadJson) {
        // Event name is matched by string against this method's name; renaming one without the
        // other silences the event.
        EventDispatcher.dispatchEvent(this, "FlowPayloadBuilt", kind, payloadJson);
    }

    @SimpleEvent(
            description = "导入鸿蒙状态包后触发。"
    )
    public void StatePacketImported(String packetJson) {
        // Carries only the packet text, not a success flag; callers rely on ImportStatePacket's
        // return value for that.
        EventDispatcher.dispatchEvent(this, "StatePacketImported", packetJson);
    }
}
