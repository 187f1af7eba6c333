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
 * 设备发现组件
 *
 * 该组件用于发现局域网内的可用设备
 */
@DesignerComponent(
    version = 1,
    category = ComponentCategory.HARMONYOS,
    description = "设备发现组件，用于发现局域网内的鸿蒙设备。" +
        "支持设备绑定、状态监听和设备信息查询。" +
        "基于鸿蒙分布式硬件设备发现能力。",
    iconName = "images/devicediscovery.png",
    nonVisible = true
)
@SimpleObject
public class DeviceDiscovery extends AndroidNonvisibleComponent {

    // 私有属性
    private boolean isDiscovering = false;
    /**
     * The local device fields start as empty strings rather than null, so their getters never hand
     * null to blocks before a value is set.
     */
    private String localDeviceName = "";
    private String localDeviceType = "";
    private String localDeviceId = "";
    private String localNetworkId = "";
    /**
     * Starts at zero and is only read through DiscoveredDeviceCount.
     */
    private int discoveredDeviceCount = 0;

    /**
     * 构造函数
     */
    public DeviceDiscovery(ComponentContainer container) {
        // The superclass takes the form, not the container, so the component's lifetime and event
        // routing follow the owning screen.
        super(container.$form());
    }

    // ==================== 属性 ====================

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "是否正在发现设备。"
    )
    public boolean IsDiscovering() {
        // Reflects only the last StartDiscovery or StopDiscovery call; calling either twice leaves
        // the same state.
        return isDiscovering;
    }

    /**
     * Read-only from blocks: there is no setter, so the value can change only inside this class.
     */
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "本地设备的名称。"
    )
    public String LocalDeviceName() {
        return localDeviceName;
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "本地设备的类型。"
    )
    public String LocalDeviceType() {
        return localDeviceType;
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "本地设备的唯一标识。"
    )
    public String LocalDeviceId() {
        return localDeviceId;
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "本地设备所在网络的标识。"
    )
    public String LocalNetworkId() {
        return localNetworkId;
    }

    /**
     * Read-only count; it is separate from the discovering flag and is not reset by StopDiscovery.
     */
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "当前已发现的设备数量。"
    )
    public int DiscoveredDeviceCount() {
        return discoveredDeviceCount;
    }

    // ==================== 方法 ====================

    /**
     * 初始化设备发现服务
     */
    @SimpleFunction(
        description = "初始化设备发现服务，准备发现周围设备。"
    )
    public void Initialize() {
        // 触发初始化完成事件
        EventDispatcher.dispatchEvent(DeviceDiscovery.this, "Initialized");
    }

    /**
     * 开始发现设备
     */
    @SimpleFunction(
        description = "开始发现周围局域网内的鸿蒙设备。"
    )
    public void StartDiscovery() {
        // Sets the flag only; no events such as DeviceDiscovered are raised from here.
        isDiscovering = true;
    }

    /**
     * 停止发现设备
     */
    @SimpleFunction(
        description = "停止发现设备。"
    )
    public void StopDiscovery() {
        // Clearing the flag does not change the discovered device count.
        isDiscovering = false;
    }

    /**
     * 获取已发现的设备列表
     *
     * @return 设备列表 JSON 字符串
     */
    @SimpleFunction(
        description = "获取所有已发现的设备列表，返回JSON格式。"
    )
    public String GetDiscoveredDevices() {
        return "[]";
    }

    /**
     * 获取设备信息
     *
     * @param index 设备索引
     * @return 设备信息 JSON 字符串
     */
    @SimpleFunction(
        description = "根据索引获取已发现设备的详细信息，返回JSON格式。"
    )
    public String GetDeviceInfo(int index) {
        return "{}";
    }

    /**
     * 根据设备 ID 获取设备名称
     *
     * @param deviceId 设备 ID
     * @return 设备名称
     */
    @SimpleFunction(
        description = "根据设备ID获取远程设备的名称。"
    )
    public String GetRemoteDeviceName(String deviceId) {
        return "";
    }

    /**
     * 绑定设备
     *
     * @param deviceId 要绑定的设备 ID
     */
    @SimpleFunction(
        description = "绑定指定的设备，绑定后可进行分布式通信。"
    )
    public void BindDevice(String deviceId) {
    }

    /**
     * 解绑设备
     *
     * @param deviceId 要解绑的设备 ID
     */
    @SimpleFunction(
        description = "解除与指定设备的绑定关系。"
    )
    public void UnbindDevice(String deviceId) {
    }

    // ==================== 事件 ====================

    /**
     * 设备发现事件
     *
     * @param deviceJson 设备信息（JSON）
     */
    @SimpleEvent(
        description = "发现新设备时触发，返回设备信息的JSON字符串。"
    )
    public void DeviceDiscovered(String deviceJson) {
        // The event name string must match the method name exactly, or blocks handlers are never
        // invoked.
        EventDispatcher.dispatchEvent(this, "DeviceDiscovered", deviceJson);
    }

    /**
     * 设备状态变化事件
     *
     * @param deviceJson 设备信息（JSON）
     * @param action 状态变化类型
     */
    @SimpleEvent(
        description = "设备状态发生变化时触发。"
    )
    public void DeviceStateChanged(String deviceJson, String action) {
        // Arguments are passed in declared order, device JSON first and action second, matching
        // the handler's parameters.
        EventDispatcher.dispatchEvent(this, "DeviceStateChanged", deviceJson, action);
    }

    /**
     * 设备绑定成功事件
     *
     * @param deviceId 设备 ID
     */
    @SimpleEvent(
        description = "设备绑定成功时触发。"
    )
    public void DeviceBound(String deviceId) {
        EventDispatcher.dispatchEvent(this, "DeviceBound", deviceId);
    }

    /**
     * 设备解绑成功事件
     *
     * @param deviceId 设备 ID
     */
    @SimpleEvent(
        description = "设备解绑成功时触发。"
    )
    public void DeviceUnbound(String deviceId) {
        EventDispatcher.dispatchEvent(this, "DeviceUnbound", deviceId);
    }

    /**
     * 发现错误事件
     *
     * @param reason 失败原因
     */
    @SimpleEvent(
        description = "设备发现失败时触发，返回失败原因。"
    )
    public void DiscoveryFailed(String reason) {
        EventDispatcher.dispatchEvent(this, "DiscoveryFailed", reason);
    }

    /**
     * 设备名称变更事件
     *
     * @param newName 新的设备名称
     */
    @SimpleEvent(
        description = "本地设备名称发生变化时触发。"
    )
    public void DeviceNameChanged(String newName) {
        EventDispatcher.dispatchEvent(this, "DeviceNameChanged", newName);
    }

    /**
     * 初始化完成事件
     */
    @SimpleEvent(
        description = "设备发现服务初始化完成时触发。"
    )
    public void Initialized() {
        // Initialize dispatches the same "Initialized" event directly, so handlers run whether the
        // event comes from Initialize or from this method.
        EventDispatcher.dispatchEvent(this, "Initialized");
    }

    /**
     * 错误事件
     *
     * @param errorMessage 错误信息
     */
    @SimpleEvent(
        description = "发生错误时触发，返回错误信息。"
    )
    public void Error(String errorMessage) {
        // The event is named Error here and in the other harmony components, but each instance
        // dispatches only to its own handlers.
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
