/*
 * Finds other instances of the app on the local network by UDP broadcast and keeps a list of them
 * for the app's blocks. Initialize sets the local identity and a fresh network id. StartDiscovery
 * then binds the shared port and starts a background thread that announces this device, reads the
 * others' datagrams and marks silent devices offline. That thread changes the device list under a
 * lock on the device map and posts the resulting events to the UI thread. StopDiscovery sends a
 * goodbye and closes the socket, which ends the thread. Each device object is also published in
 * KNOWN, where DevicePicker and DistributedData read and change the same instances.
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
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /**
     * Devices running the app find each other with UDP datagrams on this port: each announces
     * itself every second to the broadcast address (the system property
     * harmony.discovery.address points it elsewhere, such as 127.255.255.255 for one machine),
     * says goodbye when it stops, and counts as offline when not heard for five seconds.
     */
    static final int PORT = 41230;
    /**
     * Time between announcements. Half of it is also the receive timeout, so the listening loop
     * wakes at least twice per period to check whether an announcement is due.
     */
    private static final long ANNOUNCE_MS = 1000;
    /**
     * Silence longer than this marks a device offline. The check runs only when an announcement is
     * sent, so a device goes offline somewhat after five seconds of silence rather than exactly at
     * five.
     */
    private static final long OFFLINE_MS = 5000;

    /** Every device the app's discoveries have seen, by device id, for the picker and data sync. */
    static final Map<String, JSONObject> KNOWN = new ConcurrentHashMap<>();

    /**
     * Resolved again on every send, so a change to the system property takes effect with the next
     * datagram.
     */
    static InetAddress announceAddress() throws IOException {
        return InetAddress.getByName(System.getProperty("harmony.discovery.address",
            "255.255.255.255"));
    }

    /** The device's own id: Android's id for the app on this device. */
    static String deviceId(android.content.Context context) {
        // A null id becomes the empty string, so callers can compare it and build names from it
        // without null checks.
        String id = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // 私有属性
    private boolean isDiscovering = false;
    /**
     * Devices seen by this component, by device id, in first-seen order. Every read or write of
     * the map and of the objects it holds synchronizes on it, because the listening thread changes
     * it while the UI thread reads it.
     */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /**
     * Last time each online device was heard, by device id. Only online devices have an entry, so
     * expire visits only those.
     */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    /**
     * Socket of the current discovery. It stays set after StopDiscovery closes it and is replaced
     * by the next StartDiscovery.
     */
    private DatagramSocket socket;
    private String localDeviceName = "";
    private String localDeviceType = "";
    private String localDeviceId = "";
    /**
     * Empty until Initialize runs, which StartDiscovery uses to refuse an early start. It also
     * marks this instance's own datagrams so that received can drop them.
     */
    private String localNetworkId = "";

    /**
     * 构造函数
     */
    public DeviceDiscovery(ComponentContainer container) {
        super(container.$form());
        // Leaving the form stops discovery, so the others get a goodbye and the port is released.
        form.registerForOnDestroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                StopDiscovery();
            }
        });
    }

    // ==================== 属性 ====================

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "是否正在发现设备。"
    )
    public boolean IsDiscovering() {
        return isDiscovering;
    }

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
     * Read-only count; it is not reset by StopDiscovery.
     */
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "当前已发现的设备数量。"
    )
    public int DiscoveredDeviceCount() {
        // Locked because the listening thread may be adding a device at the same moment.
        synchronized (devices) {
            return devices.size();
        }
    }

    // ==================== 方法 ====================

    /**
     * 初始化设备发现服务
     */
    @SimpleFunction(
        description = "初始化设备发现服务，准备发现周围设备。"
    )
    public void Initialize() {
        // Prefers the user-set device name and falls back to the model name when none is set.
        String name = Settings.Global.getString(form.getContentResolver(),
            Settings.Global.DEVICE_NAME);
        name = name == null || name.isEmpty() ? Build.MODEL : name;
        // A rename is reported only when an earlier call already set a name and the new one
        // differs. The first call never fires DeviceNameChanged.
        boolean renamed = !localDeviceName.isEmpty() && !localDeviceName.equals(name);
        localDeviceName = name;
        // The smallest screen width decides the type: 600 dp or more gives tablet, while a 411 dp
        // screen gives phone.
        localDeviceType = form.getResources().getConfiguration().smallestScreenWidthDp >= 600
            ? "tablet" : "phone";
        localDeviceId = deviceId(form);
        // The network id names this device's presence on the network; it is new each session.
        localNetworkId = UUID.randomUUID().toString();
        // Calling Initialize again while discovering gives a new network id. The others see it
        // change on the next announcement and report this device online again through
        // DeviceStateChanged.
        if (renamed) {
            DeviceNameChanged(name);
        }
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
        // An empty network id means Initialize has not run.
        if (localNetworkId.isEmpty()) {
            Error("请先调用 Initialize 初始化设备发现服务");
            return;
        }
        // A second call while running does nothing, so each component has one socket and one
        // thread.
        if (isDiscovering) {
            return;
        }
        try {
            // Created unbound so that address reuse can be switched on before binding; other
            // sockets that also set reuse can then bind the same port.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            // Needed to send to the broadcast address.
            socket.setBroadcast(true);
            // The cast applies before the division, so 1000 becomes 500 ms. After that receive
            // gives up and the loop can announce.
            socket.setSoTimeout((int) ANNOUNCE_MS / 2);
            socket.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            // On failure discovery stays stopped and the reason is reported instead.
            DiscoveryFailed(e.getMessage());
            return;
        }
        isDiscovering = true;
        // The thread gets its own reference, so a later StartDiscovery that replaces the field
        // does not redirect it.
        final DatagramSocket s = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen(s);
            }
        }, "DeviceDiscovery").start();
    }

    /** Announces this device and reads the others' datagrams until the socket closes. */
    private void listen(DatagramSocket s) {
        // Datagrams longer than 2048 bytes are cut off, fail to parse as JSON and are ignored.
        byte[] buffer = new byte[2048];
        // Zero makes the first pass announce at once.
        long nextAnnounce = 0;
        while (!s.isClosed()) {
            try {
                long now = System.currentTimeMillis();
                // Announcing and expiry happen together, once per period, on this thread between
                // receives.
                if (now >= nextAnnounce) {
                    send(s, "announce");
                    nextAnnounce = now + ANNOUNCE_MS;
                    expire(now);
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Blocks at most for the socket timeout. This device's own broadcasts also arrive
                // here and are dropped by received.
                s.receive(packet);
                // A missing field makes received throw JSONException, which is ignored like any
                // foreign datagram.
                received(new JSONObject(new String(packet.getData(), 0, packet.getLength(),
                    StandardCharsets.UTF_8)), packet.getAddress().getHostAddress());
            } catch (SocketTimeoutException | JSONException e) {
                // nothing heard yet, or not one of ours
            } catch (final IOException e) {
                // A closed socket means StopDiscovery closed it, which is not reported. Any other
                // I/O failure ends discovery and is reported on the UI thread.
                if (!s.isClosed()) {
                    s.close();
                    isDiscovering = false;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            DiscoveryFailed(e.getMessage());
                        }
                    });
                }
            }
        }
    }

    /**
     * Every datagram carries the full identity, so a receiver can add a device from any single
     * announce.
     */
    private void send(DatagramSocket s, String type) throws IOException {
        byte[] data;
        try {
            data = new JSONObject()
                .put("type", type)
                .put("deviceId", localDeviceId)
                .put("deviceName", localDeviceName)
                .put("deviceType", localDeviceType)
                .put("networkId", localNetworkId)
                .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
        s.send(new DatagramPacket(data, data.length, announceAddress(), PORT));
    }

    /**
     * Adds or updates the sender in the device list and decides which event, if any, to fire.
     */
    private void received(JSONObject message, String address) throws JSONException {
        String networkId = message.getString("networkId");
        // Drops this instance's own datagrams. Matching on network id rather than device id lets
        // two instances on one device see each other.
        if (networkId.equals(localNetworkId)) {
            return;
        }
        // Any type other than announce, such as bye, counts as offline.
        boolean online = "announce".equals(message.getString("type"));
        String id = message.getString("deviceId");
        JSONObject device;
        String change;
        synchronized (devices) {
            device = devices.get(id);
            if (device == null) {
                // A goodbye from a device never seen is ignored.
                if (!online) {
                    return;
                }
                // A new device starts unbound. Its change stays null, which makes announce fire
                // DeviceDiscovered.
                device = new JSONObject().put("bound", false);
                devices.put(id, device);
                change = null;
            } else if (device.optBoolean("online") != online
                    || !networkId.equals(device.optString("networkId"))) {
                // A flip of the online state, or a new network id such as a restarted peer sends,
                // counts as a state change.
                change = online ? "online" : "offline";
            } else {
                // Nothing new: an announce only refreshes the time the device was heard, and no
                // event fires.
                if (online) {
                    lastSeen.put(id, System.currentTimeMillis());
                }
                return;
            }
            // Updates the existing object in place, so its bound flag survives and everyone
            // holding it through KNOWN sees the new values.
            device.put("deviceId", id)
                .put("deviceName", message.optString("deviceName"))
                .put("deviceType", message.optString("deviceType"))
                .put("networkId", networkId)
                .put("address", address)
                .put("online", online);
            // Publishes the same object to DevicePicker and DistributedData.
            KNOWN.put(id, device);
        }
        if (online) {
            lastSeen.put(id, System.currentTimeMillis());
        } else {
            // A goodbye removes the timer entry so that expire does not report the device offline
            // a second time.
            lastSeen.remove(id);
        }
        announce(device, change);
    }

    /** Devices not heard from for a while go offline. */
    private void expire(long now) throws IOException {
        // The concurrent map lets entries be removed during the iteration.
        for (Map.Entry<String, Long> seen : lastSeen.entrySet()) {
            // Example: last heard at 10000 ms, now 15001 ms, gives 5001, which is over the limit,
            // so the device goes offline.
            if (now - seen.getValue() > OFFLINE_MS) {
                // Removed first so the device is reported once. A later announce from it adds it
                // back and, because its online flag is false, fires an online change.
                lastSeen.remove(seen.getKey());
                JSONObject device;
                synchronized (devices) {
                    device = devices.get(seen.getKey());
                    try {
                        device.put("online", false);
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                }
                announce(device, "offline");
            }
        }
    }

    /**
     * The object is turned into a string under the lock, so the event gets a consistent copy while
     * the listener keeps changing the original.
     */
    private void announce(final JSONObject device, final String change) {
        final String json;
        synchronized (devices) {
            json = device.toString();
        }
        post(new Runnable() {
            @Override
            public void run() {
                // A null change means a first sighting.
                if (change == null) {
                    DeviceDiscovered(json);
                } else {
                    DeviceStateChanged(json, change);
                }
            }
        });
    }

    private void post(Runnable event) {
        // Events run on the UI thread, where the blocks' handlers expect them.
        form.runOnUiThread(event);
    }

    /**
     * 停止发现设备
     */
    @SimpleFunction(
        description = "停止发现设备。"
    )
    public void StopDiscovery() {
        // Stopping says goodbye to the others; it does not change the discovered device count.
        isDiscovering = false;
        // Sending runs on its own thread because Android forbids network access on the main
        // thread. Closing the socket afterwards makes receive in listen throw, which ends that
        // loop without a failure event.
        if (socket != null && !socket.isClosed()) {
            final DatagramSocket s = socket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        send(s, "bye");
                    } catch (IOException e) {
                        // the others will time this device out
                    }
                    s.close();
                }
            }).start();
        }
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
        synchronized (devices) {
            // Lists every device this component has seen, offline ones included, in first-seen
            // order.
            return new JSONArray(devices.values()).toString();
        }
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
        // The index counts from 1, as lists do in blocks.
        synchronized (devices) {
            // Example: with three devices, index 1 gives the first and 3 the last, while 0 or 4
            // fires Error and returns an empty object.
            if (index >= 1 && index <= devices.size()) {
                // The values are copied into a list for indexed access.
                return new ArrayList<>(devices.values()).get(index - 1).toString();
            }
        }
        Error("设备索引超出范围：" + index);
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
        synchronized (devices) {
            JSONObject device = devices.get(deviceId);
            // An unknown id gives the empty string, not an error.
            return device == null ? "" : device.optString("deviceName");
        }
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
        // Fires DeviceBound only for a device this component has seen; mark reports unknown ids.
        if (mark(deviceId, true)) {
            DeviceBound(deviceId);
        }
    }

    /**
     * Sets the bound flag on the shared device object, so the flag also shows in KNOWN and in the
     * JSON of later events. Returns false after firing Error when the id is not in this
     * component's list.
     */
    private boolean mark(String deviceId, boolean bound) {
        synchronized (devices) {
            JSONObject device = devices.get(deviceId);
            if (device != null) {
                try {
                    device.put("bound", bound);
                    return true;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Error("未发现设备：" + deviceId);
        return false;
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
        if (mark(deviceId, false)) {
            DeviceUnbound(deviceId);
        }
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
        // The action is online or offline, as chosen in received and expire.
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
        // Reached from StartDiscovery when binding fails, and from listen, posted to the UI
        // thread, when the socket fails later.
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
        // Used for calls made before Initialize and for unknown device ids or indexes.
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
