package harmony;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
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
 * 分布式数据组件
 *
 * 该组件用于将数据存储在分布式数据库中，在多个设备间同步数据
 */
@DesignerComponent(
    version = 1,
    category = ComponentCategory.HARMONYOS,
    description = "分布式数据组件，支持跨设备的数据同步与存储。" +
        "基于鸿蒙分布式数据管理能力，实现多设备间数据自动同步。",
    iconName = "images/distributeddata.png",
    nonVisible = true
)
@SimpleObject
public class DistributedData extends AndroidNonvisibleComponent {

    // 私有属性
    private String storeId = "";
    /**
     * Sync and auto sync both default to true, matching the designer default "True" on their
     * setters.
     */
    private boolean syncEnabled = true;
    private boolean autoSync = true;
    private String localDeviceId = "";
    /**
     * Starts at zero and is exposed only through the read-only ConnectedDeviceCount.
     */
    private int connectedDeviceCount = 0;

    /**
     * 构造函数
     */
    public DistributedData(ComponentContainer container) {
        // Events dispatched with this component as the source reach the owning form's handlers.
        super(container.$form());
    }

    // ==================== 属性 ====================

    @DesignerProperty(
        defaultValue = "",
        editorType = "text"
    )
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "分布式数据存储的唯一标识。"
    )
    public void StoreId(String storeId) {
        // The value is stored without checks, so an empty id is accepted. Initialize overwrites
        // the same field.
        this.storeId = storeId;
    }

    @SimpleProperty
    public String StoreId() {
        return storeId;
    }

    /**
     * The designer default must stay "True" to agree with the field initializer. Otherwise a new
     * component and a freshly placed one would start in different states.
     */
    @DesignerProperty(
        defaultValue = "True",
        editorType = "boolean"
    )
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "是否启用跨设备数据同步。"
    )
    public void SyncEnabled(boolean enabled) {
        // Only the flag is stored. AutoSync is kept independently, so auto sync can read true
        // while sync is disabled.
        this.syncEnabled = enabled;
    }

    @SimpleProperty
    public boolean SyncEnabled() {
        return syncEnabled;
    }

    @DesignerProperty(
        defaultValue = "True",
        editorType = "boolean"
    )
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "是否在数据变化时自动同步到其他设备。"
    )
    public void AutoSync(boolean autoSync) {
        // The parameter shadows the field, so the assignment needs "this".
        this.autoSync = autoSync;
    }

    @SimpleProperty
    public boolean AutoSync() {
        return autoSync;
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
        description = "当前已连接并可同步的设备数量。"
    )
    public int ConnectedDeviceCount() {
        return connectedDeviceCount;
    }

    // ==================== 方法 ====================

    /**
     * 初始化分布式数据存储
     *
     * @param storeId 存储 ID
     */
    @SimpleFunction(
        description = "初始化分布式数据存储，创建或打开指定ID的数据存储。"
    )
    public void Initialize(String storeId) {
        // The store id is replaced on every call, and the last call wins. StoreOpened is not
        // dispatched from here.
        this.storeId = storeId;
    }

    /**
     * 存储数据
     *
     * @param key 数据键
     * @param value 数据值
     */
    @SimpleFunction(
        description = "向分布式数据存储中写入一条键值对数据。"
    )
    public void Put(String key, String value) {
    }

    /**
     * 获取数据
     *
     * @param key 数据键
     * @return 数据值
     */
    @SimpleFunction(
        description = "从分布式数据存储中获取指定键对应的值。"
    )
    public String Get(String key) {
        return "";
    }

    /**
     * 删除数据
     *
     * @param key 数据键
     */
    @SimpleFunction(
        description = "从分布式数据存储中删除指定键的数据。"
    )
    public void Delete(String key) {
    }

    /**
     * 获取所有数据
     *
     * @return 数据条目 JSON 字符串
     */
    @SimpleFunction(
        description = "获取分布式数据存储中的所有数据条目，返回JSON格式。"
    )
    public String GetEntries() {
        return "{}";
    }

    /**
     * 同步数据到其他设备
     *
     * @param deviceId 目标设备 ID
     */
    @SimpleFunction(
        description = "手动将数据同步到指定的远程设备。"
    )
    public void SyncToDevice(String deviceId) {
    }

    /**
     * 创建数据同步对象
     *
     * @param key 对象键
     * @param value 初始值
     */
    @SimpleFunction(
        description = "创建一个支持跨设备同步的数据对象。"
    )
    public void CreateSyncObject(String key, String value) {
    }

    /**
     * 设置同步对象的值
     *
     * @param key 对象键
     * @param value 要设置的值
     */
    @SimpleFunction(
        description = "更新同步对象的值，变化会自动同步到其他设备。"
    )
    public void SetObjectValue(String key, String value) {
    }

    /**
     * 获取同步对象的值
     *
     * @param key 对象键
     * @return 对象值
     */
    @SimpleFunction(
        description = "获取同步对象的当前值。"
    )
    public String GetObjectValue(String key) {
        return "";
    }

    /**
     * 加入会话
     *
     * @param sessionId 会话 ID
     */
    @SimpleFunction(
        description = "加入指定的数据同步会话。"
    )
    public void JoinSession(String sessionId) {
    }

    /**
     * 离开会话
     */
    @SimpleFunction(
        description = "离开当前的数据同步会话。"
    )
    public void LeaveSession() {
    }

    // ==================== 事件 ====================

    /**
     * 数据变更事件
     *
     * @param key 变更的键
     * @param value 新值
     */
    @SimpleEvent(
        description = "分布式数据发生变化时触发。"
    )
    public void DataChanged(String key, String value) {
        // The qualified "DistributedData.this" refers to the same instance as a plain "this" here.
        // The key and value go to handlers in that order.
        EventDispatcher.dispatchEvent(DistributedData.this, "DataChanged", key, value);
    }

    /**
     * 数据同步完成事件
     *
     * @param results 同步结果
     */
    @SimpleEvent(
        description = "跨设备数据同步完成时触发，返回同步结果。"
    )
    public void SyncComplete(String results) {
        EventDispatcher.dispatchEvent(DistributedData.this, "SyncComplete", results);
    }

    /**
     * 对象变更事件
     *
     * @param key 对象键
     * @param value 新值
     */
    @SimpleEvent(
        description = "同步对象的值发生变化时触发。"
    )
    public void ObjectChanged(String key, String value) {
        // ObjectChanged is a separate event name from DataChanged, so sync object handlers do not
        // fire for key-value store changes.
        EventDispatcher.dispatchEvent(DistributedData.this, "ObjectChanged", key, value);
    }

    /**
     * 存储打开事件
     */
    @SimpleEvent(
        description = "分布式数据存储成功打开时触发。"
    )
    public void StoreOpened() {
        EventDispatcher.dispatchEvent(DistributedData.this, "StoreOpened");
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
        EventDispatcher.dispatchEvent(DistributedData.this, "Error", errorMessage);
    }

    /**
     * 同步状态变化事件
     *
     * @param status 同步状态
     */
    @SimpleEvent(
        description = "数据同步状态发生变化时触发。"
    )
    public void SyncStatusChanged(String status) {
        // The status string is forwarded as given, with no fixed set of values enforced here.
        EventDispatcher.dispatchEvent(DistributedData.this, "SyncStatusChanged", status);
    }
}
