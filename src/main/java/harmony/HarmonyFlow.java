/*
 * Keeps an ordered key/value state cache and turns it, or the given arguments, into JSON payloads
 * for atomic service routes, service cards and continuation commands. The cache can be exported as
 * a packet holding a flow name, a route name and a state object, and a packet's state can be
 * imported to replace the cache. Each Build function goes through payload, which stores the result
 * in lastPayload and fires FlowPayloadBuilt. BuildCardModel reads the cache at call time, so state
 * set afterwards does not change a card already built.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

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
     * A LinkedHashMap iterates in the order keys were first saved, and that order is what export
     * and card building read when they copy the state.
     */
    private final Map<String, String> state = new LinkedHashMap<>();
    private String lastPayload = "";

    /**
     * Binds the component to the container's form.
     */
    public HarmonyFlow(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "当前流转状态中已缓存的键数量。"
    )
    public int StateSize() {
        return state.size();
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "最近一次生成的鸿蒙流转载荷 JSON。"
    )
    public String LastPayload() {
        return lastPayload;
    }

    @SimpleFunction(
            description = "按键名保存一项流转状态值。"
    )
    public void SetStateValue(String key, String value) {
        // Saving an existing key again overwrites its value and keeps its place in the order.
        state.put(key, value);
    }

    @SimpleFunction(
            description = "按键名读取一项流转状态值。"
    )
    public String GetStateValue(String key) {
        // A missing key reads as an empty string, like a key saved with an empty value.
        String value = state.get(key);
        return value == null ? "" : value;
    }

    @SimpleFunction(
            description = "按键名删除已保存的状态值。"
    )
    public void RemoveStateValue(String key) {
        // Removing a key that is not present changes nothing.
        state.remove(key);
    }

    @SimpleFunction(
            description = "清空当前缓存的全部流转状态。"
    )
    public void ClearState() {
        state.clear();
    }

    @SimpleFunction(
            description = "将当前流转状态导出为可携带的鸿蒙状态包。"
    )
    public String ExportStatePacket(String flowName, String routeName) {
        try {
            // The state is copied into a new JSONObject at call time, so later changes to the
            // cache do not alter a packet already exported.
            return new JSONObject()
                    .put("flowName", flowName)
                    .put("routeName", routeName)
                    .put("state", new JSONObject(state))
                    .toString();
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so it reaches the caller instead of producing
            // partial text.
            throw new IllegalStateException(e);
        }
    }

    @SimpleFunction(
            description = "导入之前导出的鸿蒙状态包。"
    )
    public boolean ImportStatePacket(String packetJson) {
        // The packet's state replaces the current one; a packet without a state object is refused.
        Map<String, String> imported = new LinkedHashMap<>();
        try {
            // Entries are first collected into imported. Malformed text, a missing state object or
            // a value that getString rejects therefore returns false and leaves the current cache
            // untouched.
            JSONObject packetState = new JSONObject(packetJson).getJSONObject("state");
            for (Iterator<String> keys = packetState.keys(); keys.hasNext(); ) {
                String key = keys.next();
                imported.put(key, packetState.getString(key));
            }
        } catch (JSONException e) {
            return false;
        }
        // Clearing before putAll drops keys that the packet lacks, and the imported keys take the
        // packet's iteration order.
        state.clear();
        state.putAll(imported);
        // Fired only after the cache is replaced, so handlers already read the imported values.
        StatePacketImported(packetJson);
        return true;
    }

    @SimpleFunction(
            description = "构建用于启动或恢复原子服务的路由载荷。"
    )
    public String BuildAtomicServicePayload(String serviceId, String entryPath, String paramsJson) {
        // Malformed params text becomes an empty object instead of failing the build, so a payload
        // is still produced.
        return payload("atomic", "serviceId", serviceId, "entryPath", entryPath,
                "params", json(paramsJson));
    }

    @SimpleFunction(
            description = "基于当前状态构建服务卡片模型。"
    )
    public String BuildCardModel(String cardId, String title, String subtitle, String routeName) {
        // data is a snapshot of the whole state cache as it stands at this call.
        return payload("card", "cardId", cardId, "title", title, "subtitle", subtitle,
                "routeName", routeName, "data", new JSONObject(state));
    }

    @SimpleFunction(
            description = "构建跨设备流转命令封装。"
    )
    public String BuildContinuationCommand(String targetDeviceType, String abilityName, String packetJson) {
        // The packet is embedded as a parsed object, not as text, and an unparsable packet is
        // embedded as {}.
        return payload("continuation", "targetDeviceType", targetDeviceType,
                "abilityName", abilityName, "packet", json(packetJson));
    }

    @SimpleFunction(
            description = "获取最近一次生成的载荷。"
    )
    public String GetLastPayload() {
        // Kept in step with LastPayload.
        return lastPayload;
    }

    /** A payload is {"kind", ...the given fields}; it becomes LastPayload and is announced. */
    private String payload(String kind, Object... fields) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("kind", kind);
            // Fields alternate key and value, and a trailing key without a value is dropped. Null
            // values become "", so the key still appears.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                // Each key position must hold a String, or the cast throws.
                payload.put((String) fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // lastPayload is set before FlowPayloadBuilt fires, so a handler reading LastPayload gets
        // this payload.
        lastPayload = payload.toString();
        FlowPayloadBuilt(kind, lastPayload);
        return lastPayload;
    }

    /** JSON text as an object; blank or malformed text as an empty one. */
    private static JSONObject json(String text) {
        try {
            // Text such as {"a":1} comes back as that object, while "" or "abc" makes the
            // constructor throw and the catch yields {}.
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @SimpleEvent(
            description = "每次生成新的载荷封装时触发。"
    )
    public void FlowPayloadBuilt(String kind, String payloadJson) {
        EventDispatcher.dispatchEvent(this, "FlowPayloadBuilt", kind, payloadJson);
    }

    @SimpleEvent(
            description = "导入鸿蒙状态包后触发。"
    )
    public void StatePacketImported(String packetJson) {
        EventDispatcher.dispatchEvent(this, "StatePacketImported", packetJson);
    }
}
