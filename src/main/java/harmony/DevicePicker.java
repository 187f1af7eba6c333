/*
 * Shows a dialog listing the devices that the app's DeviceDiscovery components have seen online,
 * and remembers the one the user picks. ShowPicker builds the list from DeviceDiscovery.KNOWN,
 * replaces any open dialog and reports the choice or the cancel as events. UpdateState writes an
 * online flag into the same shared device objects, matched by network id, and warns when the
 * selected device goes offline. Release closes the dialog.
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
import android.app.AlertDialog;
import android.content.DialogInterface;
import com.google.appinventor.components.runtime.EventDispatcher;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备选择器组件
 *
 * 该组件用于弹出设备选择器UI，让用户选择目标设备
 */
@DesignerComponent(
    version = 1,
    category = ComponentCategory.HARMONYOS,
    description = "设备选择器组件，弹出鸿蒙系统级的设备选择器UI。" +
        "支持显示设备列表、选择目标设备、更新设备状态。" +
        "基于鸿蒙DevicePicker系统能力。",
    iconName = "images/devicepicker.png",
    nonVisible = true
)
@SimpleObject
public class DevicePicker extends AndroidNonvisibleComponent {

    // 私有属性
    private String businessDesc = "流转到";
    private String selectedDeviceId = "";
    private String selectedDeviceName = "";
    /**
     * Holds the last choice as JSON. It starts as an empty object, which is what DeviceUnselected
     * receives if nothing was ever chosen.
     */
    private String selectedDeviceJson = "{}";
    /**
     * The dialog currently shown, or null; ShowPicker and Release keep at most one open.
     */
    private AlertDialog dialog;

    /**
     * 构造函数
     */
    public DevicePicker(ComponentContainer container) {
        super(container.$form());
    }

    // ==================== 属性 ====================

    @DesignerProperty(
        defaultValue = "流转到",
        editorType = "text"
    )
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "设备选择器显示的业务描述文案（如\"流转到\"）。"
    )
    public void BusinessDesc(String desc) {
        // Becomes the dialog title at the next ShowPicker.
        this.businessDesc = desc;
    }

    @SimpleProperty
    public String BusinessDesc() {
        return businessDesc;
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "用户选中的设备唯一标识。"
    )
    public String SelectedDeviceId() {
        return selectedDeviceId;
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "用户选中的设备名称。"
    )
    public String SelectedDeviceName() {
        return selectedDeviceName;
    }

    // ==================== 方法 ====================

    /**
     * 显示设备选择器
     */
    @SimpleFunction(
        description = "弹出鸿蒙系统级设备选择器UI，让用户选择目标设备。"
    )
    public void ShowPicker() {
        // The devices are those the app's DeviceDiscovery components have found and that are online.
        final List<JSONObject> devices = new ArrayList<>();
        // Names and devices are filled together, so an item's position in the dialog indexes the
        // devices list.
        List<String> names = new ArrayList<>();
        // The order follows the concurrent map, not the order of discovery. Offline devices are
        // left out.
        for (JSONObject device : DeviceDiscovery.KNOWN.values()) {
            if (device.optBoolean("online")) {
                devices.add(device);
                names.add(device.optString("deviceName"));
            }
        }
        // Closes any picker already open, so repeated calls never stack dialogs.
        Release();
        dialog = new AlertDialog.Builder(form)
            .setTitle(businessDesc)
            .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The list is a snapshot from when the dialog opened, so a device that has
                    // gone offline since can still be chosen.
                    JSONObject device = devices.get(which);
                    selectedDeviceId = device.optString("deviceId");
                    selectedDeviceName = device.optString("deviceName");
                    selectedDeviceJson = device.toString();
                    // Picking an item closes the dialog without cancelling it, so DeviceUnselected
                    // does not fire as well.
                    DeviceSelected(selectedDeviceJson);
                }
            })
            // The cancel button cancels as the back key does.
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Unlike dismiss, cancel runs the cancel listener below.
                    d.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    // Reports the previous selection, which the cancel leaves unchanged.
                    DeviceUnselected(selectedDeviceJson);
                }
            })
            .create();
        // With no online devices, the dialog shows only the title and the cancel button.
        dialog.show();
        PickerShown();
    }

    /**
     * 更新设备状态
     *
     * @param networkId 设备网络标识
     * @param state 状态码
     * @param desc 状态描述
     */
    @SimpleFunction(
        description = "更新指定设备的状态信息。"
    )
    public void UpdateState(String networkId, int state, String desc) {
        // A state of 0 or below means the device is offline.
        JSONObject result;
        // Example: networkId n1, state 0 and desc off give {networkId:n1, state:0, desc:off}, plus
        // the deviceId of a matching device if one exists.
        try {
            result = new JSONObject().put("networkId", networkId).put("state", state)
                .put("desc", desc);
            for (JSONObject device : DeviceDiscovery.KNOWN.values()) {
                // Every device with this network id is updated, not only the first.
                if (networkId.equals(device.optString("networkId"))) {
                    // Changes the object DeviceDiscovery also holds. The next announce from that
                    // device flips the flag back and fires DeviceStateChanged online there.
                    device.put("online", state > 0);
                    result.put("deviceId", device.optString("deviceId"));
                    // Only the selected device dropping to 0 or below is special: StateUpdated and
                    // then SelectedDeviceOffline fire, and the loop stops early.
                    if (state <= 0 && device.optString("deviceId").equals(selectedDeviceId)) {
                        StateUpdated(result.toString());
                        SelectedDeviceOffline(device.toString());
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            Error(e.getMessage());
            return;
        }
        // Otherwise a single StateUpdated fires after all devices are checked. With no match, the
        // result has no deviceId.
        StateUpdated(result.toString());
    }

    /**
     * 释放设备选择器
     */
    @SimpleFunction(
        description = "释放设备选择器占用的系统资源。"
    )
    public void Release() {
        if (dialog != null) {
            // dismiss does not run the cancel listener, so releasing fires no DeviceUnselected.
            dialog.dismiss();
            dialog = null;
        }
    }

    // ==================== 事件 ====================

    /**
     * 设备选择器已显示事件
     */
    @SimpleEvent(
        description = "设备选择器UI弹出显示时触发。"
    )
    public void PickerShown() {
        EventDispatcher.dispatchEvent(this, "PickerShown");
    }

    /**
     * 设备已选中事件
     *
     * @param deviceInfoJson 设备信息（JSON）
     */
    @SimpleEvent(
        description = "用户选择了目标设备时触发，返回设备信息。"
    )
    public void DeviceSelected(String deviceInfoJson) {
        EventDispatcher.dispatchEvent(this, "DeviceSelected", deviceInfoJson);
    }

    /**
     * 设备已取消选择事件
     *
     * @param deviceInfoJson 设备信息（JSON）
     */
    @SimpleEvent(
        description = "用户取消了设备选择时触发。"
    )
    public void DeviceUnselected(String deviceInfoJson) {
        EventDispatcher.dispatchEvent(this, "DeviceUnselected", deviceInfoJson);
    }

    /**
     * 设备离线事件
     *
     * @param deviceInfoJson 设备信息（JSON）
     */
    @SimpleEvent(
        description = "已选中的设备变为离线状态时触发。"
    )
    public void SelectedDeviceOffline(String deviceInfoJson) {
        EventDispatcher.dispatchEvent(this, "SelectedDeviceOffline", deviceInfoJson);
    }

    /**
     * 设备状态更新成功事件
     *
     * @param stateJson 更新结果（JSON）
     */
    @SimpleEvent(
        description = "设备状态更新完成时触发，返回更新结果。"
    )
    public void StateUpdated(String stateJson) {
        EventDispatcher.dispatchEvent(this, "StateUpdated", stateJson);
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
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
