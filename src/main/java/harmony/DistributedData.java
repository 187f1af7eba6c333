/*
 * Keeps a key-value store in the app's preferences plus a set of in-memory sync objects, and
 * copies their changes to the same store on other devices over UDP. Initialize opens the
 * preferences, starts the one receiver thread shared by all instances and registers the instance;
 * every other data call needs it to have run. JoinSession asks the devices in
 * DeviceDiscovery.KNOWN to join. Those in the same session become peers and receive each change
 * through the single sender thread. Incoming datagrams go to every registered instance, which
 * keeps only those addressed to its store and device and merges them without sending them on.
 */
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
import android.content.Context;
import android.content.SharedPreferences;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Stores on different devices talk through UDP datagrams on this port, addressed to a device
     * that DeviceDiscovery found: {"type", "storeId", "session", "from", "to", ...}. One socket
     * per app receives them and hands each to the open stores it is for.
     */
    static final int SYNC_PORT = 41231;
    /**
     * Every initialized instance. Copy-on-write, so the receiver thread can iterate while the UI
     * thread adds or removes.
     */
    private static final List<DistributedData> STORES = new CopyOnWriteArrayList<>();
    /**
     * Shared by all instances and opened once, guarded by openReceiver's class lock.
     */
    private static DatagramSocket receiver;
    /** Sends one datagram after another, so the changes arrive in the order they were made. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    /**
     * Null until Initialize; opened checks it.
     */
    private SharedPreferences store;
    /**
     * Sync objects live only in memory and are gone when the app ends, unlike entries.
     */
    private final Map<String, String> objects = new ConcurrentHashMap<>();
    /**
     * Device ids of the peers in the current session. The receiver thread changes it while the UI
     * thread reads it.
     */
    private final Set<String> peers = ConcurrentHashMap.newKeySet();
    /**
     * Empty means no session, and received never treats an empty session as a match.
     */
    private String sessionId = "";

    // 私有属性
    private String storeId = "";
    private boolean syncEnabled = true;
    private boolean autoSync = true;
    private String localDeviceId = "";
    /**
     * Kept equal to the size of peers.
     */
    private int connectedDeviceCount = 0;

    /**
     * 构造函数
     */
    public DistributedData(ComponentContainer container) {
        super(container.$form());
        form.registerForOnDestroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                // Unregistering stops delivery to a destroyed form; the shared receiver keeps
                // running.
                STORES.remove(DistributedData.this);
            }
        });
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
        // the same field and opens the store.
        this.storeId = storeId;
    }

    @SimpleProperty
    public String StoreId() {
        return storeId;
    }

    @DesignerProperty(
        defaultValue = "True",
        editorType = "boolean"
    )
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "是否启用跨设备数据同步。"
    )
    public void SyncEnabled(boolean enabled) {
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
        // The store id is replaced on every call, and the last call wins. The entries are kept in
        // the app's preferences, per store and device, so they outlive the app.
        this.storeId = storeId;
        localDeviceId = DeviceDiscovery.deviceId(form);
        // Example: store id notes gives preferences named DistributedData_notes_ followed by the
        // device id, so each store has its own file.
        store = form.getSharedPreferences("DistributedData_" + storeId + "_" + localDeviceId,
            Context.MODE_PRIVATE);
        try {
            // When binding fails, the store is already assigned but the instance is not
            // registered, so nothing from other devices reaches it.
            openReceiver();
        } catch (IOException e) {
            Error("无法打开同步端口：" + e.getMessage());
            return;
        }
        // Registered once even if Initialize runs again, so each datagram reaches the instance
        // once.
        if (!STORES.contains(this)) {
            STORES.add(this);
        }
        StoreOpened();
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
        if (opened()) {
            // apply writes to disk in the background, but Get sees the new value at once.
            store.edit().putString(key, value).apply();
            DataChanged(key, value);
            // Sent only to session peers, and only when both sync switches are on.
            autoSync("sync", key, value);
        }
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
        // An unopened store fires Error and gives the empty string, as a missing key does.
        return opened() ? store.getString(key, "") : "";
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
        if (opened()) {
            store.edit().remove(key).apply();
            // Locally, a deletion is reported as an empty value.
            DataChanged(key, "");
            // A null value is sent as an explicit JSON null, which receivers treat as a delete.
            autoSync("sync", key, null);
        }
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
        // Every key in the preferences file, as one JSON object.
        return opened() ? new JSONObject(store.getAll()).toString() : "{}";
    }

    /**
     * 同步数据到其他设备
     *
     * @param deviceId 目标设备 ID
     */
    @SimpleFunction(
        description = "手动将数据同步到指定的远程设备。"
    )
    public void SyncToDevice(final String deviceId) {
        if (!opened()) {
            return;
        }
        // Unlike autoSync, a manual sync with sync off is reported rather than skipped.
        if (!syncEnabled) {
            SyncStatusChanged("refused");
            Error("跨设备同步未启用");
            return;
        }
        // The target must be known to one of the app's DeviceDiscovery components, whose object
        // holds the address.
        final JSONObject device = DeviceDiscovery.KNOWN.get(deviceId);
        if (device == null) {
            Error("未发现设备：" + deviceId);
            return;
        }
        // Entries are copied now, on the calling thread, so later changes do not join this send.
        final JSONObject entries = new JSONObject(store.getAll());
        SyncStatusChanged("syncing");
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // Not tied to a session: the receiver checks only store id and device, so it
                    // merges every entry.
                    send(message("sync", deviceId).put("entries", entries),
                        device.getString("address"));
                    // Success means the datagram left, not that it arrived. Example: three entries
                    // give {deviceId:…, count:3}.
                    result = new JSONObject().put("deviceId", deviceId)
                        .put("count", entries.length()).toString();
                } catch (IOException | JSONException e) {
                    // A missing address or a send error, such as entries too large for one
                    // datagram, ends as failed.
                    result = null;
                }
                final String done = result;
                // Status changes go back to the UI thread: syncing, then completed or failed.
                form.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done == null) {
                            SyncStatusChanged("failed");
                            Error("同步到设备失败：" + deviceId);
                        } else {
                            SyncComplete(done);
                            SyncStatusChanged("completed");
                        }
                    }
                });
            }
        });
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
        // Needs no open store. An existing object is overwritten, and no local ObjectChanged
        // fires.
        objects.put(key, value);
        autoSync("object", key, value);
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
        // Only objects created before can be set, whether created locally or by a peer.
        if (!objects.containsKey(key)) {
            Error("同步对象不存在：" + key);
            return;
        }
        objects.put(key, value);
        ObjectChanged(key, value);
        autoSync("object", key, value);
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
        String value = objects.get(key);
        return value == null ? "" : value;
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
        if (!opened()) {
            return;
        }
        // Any current session is left first, so its peers drop this device.
        LeaveSession();
        this.sessionId = sessionId;
        // Every discovered device is asked; those whose store joined the same session answer.
        for (JSONObject device : DeviceDiscovery.KNOWN.values()) {
            // Another app instance on the same device shares the device id and is skipped. Offline
            // devices in KNOWN are asked too.
            if (!localDeviceId.equals(device.optString("deviceId"))) {
                sendAsync("join", device.optString("deviceId"), device.optString("address"), null);
            }
        }
    }

    /**
     * 离开会话
     */
    @SimpleFunction(
        description = "离开当前的数据同步会话。"
    )
    public void LeaveSession() {
        // Peers missing from KNOWN get no leave message and keep this device in their peers until
        // they leave themselves.
        for (String peer : peers) {
            JSONObject device = DeviceDiscovery.KNOWN.get(peer);
            if (device != null) {
                sendAsync("leave", peer, device.optString("address"), null);
            }
        }
        // Cleared locally whether or not the messages arrive.
        peers.clear();
        connectedDeviceCount = 0;
        sessionId = "";
    }

    private boolean opened() {
        // Fires Error on every call made before Initialize.
        if (store == null) {
            Error("请先调用 Initialize 打开数据存储");
        }
        return store != null;
    }

    /** With sync and auto sync on, a change goes to the devices of the session. */
    private void autoSync(String type, String key, String value) {
        // Both switches must be on. Otherwise there is no error and the change simply stays local.
        if (!syncEnabled || !autoSync) {
            return;
        }
        // Without a session, peers is empty and nothing is sent.
        for (String peer : peers) {
            JSONObject device = DeviceDiscovery.KNOWN.get(peer);
            if (device != null) {
                sendAsync(type, peer, device.optString("address"), new String[] {key, value});
            }
        }
    }

    private JSONObject message(String type, String to) throws JSONException {
        // The envelope every datagram shares; received matches storeId and to against its own
        // values.
        return new JSONObject().put("type", type).put("storeId", storeId)
            .put("session", sessionId).put("from", localDeviceId).put("to", to);
    }

    private void sendAsync(final String type, final String to, final String address,
            final String[] entry) {
        // Queued on the single sender, so datagrams leave in call order.
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject message = message(type, to);
                    if (entry != null) {
                        // org.json drops a key put with a Java null, so JSONObject.NULL keeps the
                        // key and marks a delete.
                        message.put("entries", new JSONObject()
                            .put(entry[0], entry[1] == null ? JSONObject.NULL : entry[1]));
                    }
                    send(message, address);
                } catch (IOException | JSONException e) {
                    // a device that can't be reached misses the change; SyncToDevice resends all
                }
            }
        });
    }

    private static void send(JSONObject message, String address) throws IOException {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        // A fresh socket for each datagram, closed by try-with-resources; the receiving port is
        // not used for sending.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address),
                SYNC_PORT));
        }
    }

    /**
     * Synchronized on the class so two instances initializing together do not both bind the port.
     */
    private static synchronized void openReceiver() throws IOException {
        // A live receiver is reused, and a closed one is replaced.
        if (receiver != null && !receiver.isClosed()) {
            return;
        }
        final DatagramSocket socket = new DatagramSocket(null);
        // Must be set before binding, which is why the socket is created unbound.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(SYNC_PORT));
        receiver = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut off.
                byte[] buffer = new byte[65507];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        JSONObject message = new JSONObject(new String(packet.getData(), 0,
                            packet.getLength(), StandardCharsets.UTF_8));
                        // Each message goes to every registered instance, and received discards
                        // those meant for other stores.
                        for (DistributedData data : STORES) {
                            // A JSONException thrown by one instance skips the remaining instances
                            // for that datagram.
                            data.received(message, packet.getAddress().getHostAddress());
                        }
                    } catch (IOException | JSONException e) {
                        // not one of ours
                    }
                }
            }
        }, "DistributedData").start();
    }

    /** A datagram for this store on this device, from another device. */
    private void received(JSONObject message, String address) throws JSONException {
        // Runs on the receiver thread. Only datagrams for this store id that are addressed to this
        // device are handled.
        if (!storeId.equals(message.optString("storeId"))
                || !localDeviceId.equals(message.optString("to"))) {
            return;
        }
        String type = message.getString("type");
        String from = message.getString("from");
        // An empty own session never matches, so a device outside any session accepts no join or
        // here.
        boolean mySession = !sessionId.isEmpty() && sessionId.equals(message.optString("session"));
        // Handshake: a join from a device in the same session makes it a peer and is answered with
        // here, which makes this device a peer on the other side. here itself gets no reply, which
        // ends the exchange.
        if ("join".equals(type) || "here".equals(type)) {
            if (mySession) {
                peers.add(from);
                connectedDeviceCount = peers.size();
                if ("join".equals(type)) {
                    sendAsync("here", from, address, null);
                }
            }
        } else if ("leave".equals(type)) {
            // A leave is accepted from any session.
            peers.remove(from);
            connectedDeviceCount = peers.size();
        } else if (syncEnabled && ("sync".equals(type) || "object".equals(type))) {
            JSONObject entries = message.getJSONObject("entries");
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                // Each key is merged on its own. A change carries one entry; a full sync carries
                // them all.
                merge("object".equals(type), keys.next(), entries);
            }
        }
    }

    /** Takes over a changed entry or object and announces it on the UI thread. */
    private void merge(final boolean isObject, final String key, JSONObject entries) {
        // A JSON null means the entry was deleted, and it is reported as an empty value.
        final String value = entries.isNull(key) ? "" : entries.optString(key);
        if (isObject) {
            // Objects are always taken over and reported, even when unchanged, and created if
            // absent.
            objects.put(key, value);
        } else if (entries.isNull(key)) {
            // Deleting a missing key does nothing, so no event fires.
            if (!store.contains(key)) {
                return;
            }
            store.edit().remove(key).apply();
        } else if (value.equals(store.getString(key, null))) {
            return;
        } else {
            store.edit().putString(key, value).apply();
        }
        // Merged changes are not passed on to peers, so each change travels only from the device
        // that made it.
        form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isObject) {
                    ObjectChanged(key, value);
                } else {
                    DataChanged(key, value);
                }
            }
        });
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
        // Fires for local Put and Delete and for merged remote changes; a deletion arrives as the
        // empty value.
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
        // Receives the device id and the number of entries SyncToDevice sent.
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
        // The statuses used are refused, syncing, completed and failed.
        EventDispatcher.dispatchEvent(DistributedData.this, "SyncStatusChanged", status);
    }
}
