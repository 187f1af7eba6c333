/*
 * Tracks desktop service cards by id, stores the latest JSON data given to each, and raises App
 * Inventor events when cards are updated or something goes wrong. Card ids enter through
 * RegisterFormId and leave through UnregisterFormId, and only registered ids can receive data
 * through update. A refresh time set through the property or SetRefreshTime arms a main-thread
 * Handler that raises WidgetUpdated for every card once a day. The pending refresh is cancelled
 * when the time changes and when the form is destroyed.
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
import android.os.Handler;
import android.os.Looper;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DesignerComponent(
    category = ComponentCategory.HARMONYOS,
    description = "服务卡片组件，用于管理鸿蒙桌面服务卡片（Widget）。" +
        "支持卡片的创建、更新和数据管理。基于鸿蒙FormExtension服务卡片能力。",
    iconName = "images/servicewidget.png",
    nonVisible = true,
    version = 1
)
@SimpleObject
public class ServiceWidget extends AndroidNonvisibleComponent implements OnDestroyListener {

    /**
     * Reported as moduleName for every card in GetAllWidgetInfo and compared against in
     * GetWidgetsByModule.
     */
    private String widgetName = "";
    private int dimension = 2;          // 卡片尺寸
    private boolean isDynamic = false;   // 是否动态卡片
    private boolean updateEnabled = true;
    private String scheduledUpdateTime = "";
    /** Kept equal to the number of registered cards. */
    private int registeredWidgetCount = 0;
    /**
     * 86,400,000 ms, used both as the repeat interval and to push a time already passed today to
     * tomorrow.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Each registered card's id and its latest data. */
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    /**
     * Bound to the main looper, so refresh runs on the UI thread, where the events it raises are
     * dispatched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after every run, even when UpdateEnabled is off, so turning updates back on
     * resumes the daily events without rescheduling.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (updateEnabled) {
                for (String formId : cards.keySet()) {
                    WidgetUpdated(formId);
                }
            }
            handler.postDelayed(this, DAY_MS);
        }
    };

    /**
     * Registering for destroy lets onDestroy cancel the pending refresh so the Handler stops
     * posting it after the form is gone.
     */
    public ServiceWidget(ComponentContainer container) {
        super(container.$form());
        form.registerForOnDestroy(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refresh);
    }

    // ============================================================
    // 属性
    // ============================================================

    @DesignerProperty(defaultValue = "", editorType = "text")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "服务卡片的名称标识。"
    )
    public void WidgetName(String name) {
        this.widgetName = name;
    }

    @SimpleProperty
    public String WidgetName() {
        return this.widgetName;
    }

    @DesignerProperty(defaultValue = "2", editorType = "non_negative_integer")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "卡片的尺寸规格（1=小, 2=中, 3=大, 4=超大）。"
    )
    public void Dimension(int dimension) {
        // Stored unchecked and reported as is for every card in GetAllWidgetInfo.
        this.dimension = dimension;
    }

    @SimpleProperty
    public int Dimension() {
        return this.dimension;
    }

    @DesignerProperty(defaultValue = "False", editorType = "boolean")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "是否为动态卡片（支持实时更新）。"
    )
    public void IsDynamic(boolean isDynamic) {
        this.isDynamic = isDynamic;
    }

    @SimpleProperty
    public boolean IsDynamic() {
        return this.isDynamic;
    }

    @DesignerProperty(defaultValue = "True", editorType = "boolean")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "是否启用卡片的定时更新功能。"
    )
    public void UpdateEnabled(boolean enabled) {
        this.updateEnabled = enabled;
    }

    @SimpleProperty
    public boolean UpdateEnabled() {
        return this.updateEnabled;
    }

    @DesignerProperty(defaultValue = "", editorType = "text")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "卡片定时更新的时间（格式：HH:MM）。"
    )
    public void ScheduledUpdateTime(String time) {
        this.scheduledUpdateTime = time;
        // Scheduling here means a designer-set time arms the timer as soon as the property is
        // applied.
        schedule();
    }

    @SimpleProperty
    public String ScheduledUpdateTime() {
        return this.scheduledUpdateTime;
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "当前已注册到桌面的服务卡片数量。"
    )
    public int RegisteredWidgetCount() {
        return this.registeredWidgetCount;
    }

    // ============================================================
    // 函数
    // ============================================================

    @SimpleFunction(
        description = "更新服务卡片的数据内容，参数为JSON格式的数据。"
    )
    public void UpdateWidget(String dataJson) {
        // With no registered cards the data is still parsed, so invalid JSON raises Error even
        // though nothing is updated.
        update(cards.keySet().toArray(new String[0]), dataJson);
    }

    @SimpleFunction(
        description = "批量更新多个服务卡片的数据。"
    )
    public void UpdateWidgets(String formIdsJson, String dataJson) {
        // A malformed array stops before any card is touched; unknown ids inside a valid array
        // each raise their own Error while the other ids are still updated.
        try {
            JSONArray ids = new JSONArray(formIdsJson);
            String[] formIds = new String[ids.length()];
            for (int i = 0; i < formIds.length; i++) {
                formIds[i] = ids.getString(i);
            }
            update(formIds, dataJson);
        } catch (JSONException e) {
            Error("卡片ID列表不是有效的JSON数组：" + e.getMessage());
        }
    }

    /** Gives each listed registered card the data and raises WidgetUpdated for it. */
    private void update(String[] formIds, String dataJson) {
        JSONObject data;
        try {
            // Parsed once, so every listed card ends up holding the same JSONObject instance.
            data = new JSONObject(dataJson);
        } catch (JSONException e) {
            Error("卡片数据不是有效的JSON：" + e.getMessage());
            return;
        }
        // An id listed twice is updated twice and raises WidgetUpdated twice.
        for (String formId : formIds) {
            if (cards.containsKey(formId)) {
                cards.put(formId, data);
                WidgetUpdated(formId);
            } else {
                Error("卡片未注册：" + formId);
            }
        }
    }

    /**
     * With a valid HH:MM refresh time, the cards refresh at that time each day; a blank time turns
     * refresh off, and any other reports an error.
     */
    private void schedule() {
        // Cancelling first means a blank or invalid time also stops any refresh set earlier, and a
        // valid one never leaves two chains running.
        handler.removeCallbacks(refresh);
        if (scheduledUpdateTime == null || scheduledUpdateTime.trim().isEmpty()) {
            return;
        }
        String[] parts = scheduledUpdateTime.trim().split(":");
        Calendar next = Calendar.getInstance();
        try {
            // Catches inputs like "7" or "1:2:3" through the same error path as non-numeric parts
            // such as "ab:cd".
            if (parts.length != 2) {
                throw new NumberFormatException(scheduledUpdateTime);
            }
            next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            next.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            Error("刷新时间格式应为 HH:MM：" + scheduledUpdateTime);
            return;
        }
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: for "07:30" at 09:00, next is today at 07:30, so delay is negative and one day
        // is added to reach tomorrow at 07:30; for "09:30" at 09:00 the delay is 30 minutes.
        long delay = next.getTimeInMillis() - System.currentTimeMillis();
        if (delay <= 0) {
            delay += DAY_MS;
        }
        handler.postDelayed(refresh, delay);
    }

    @SimpleFunction(
        description = "设置服务卡片的定时刷新时间。"
    )
    public void SetRefreshTime(String time) {
        // This writes the same field as the ScheduledUpdateTime property, so either one overwrites
        // the other, and the getter returns whichever ran last; the cards then refresh at that
        // time each day while UpdateEnabled is on.
        ScheduledUpdateTime(time);
    }

    @SimpleFunction(
        description = "获取所有已注册服务卡片的信息，返回JSON格式。"
    )
    public String GetAllWidgetInfo() {
        // Entries follow registration order; with no cards the result is "[]".
        JSONArray all = new JSONArray();
        for (Map.Entry<String, JSONObject> card : cards.entrySet()) {
            all.put(info(card.getKey(), card.getValue()));
        }
        return all.toString();
    }

    /**
     * Combines the card's own id and data with the component-wide name, dimension and dynamic
     * flag, so those three are the same in every entry.
     */
    private JSONObject info(String formId, JSONObject data) {
        try {
            return new JSONObject()
                .put("formId", formId)
                .put("moduleName", widgetName)
                .put("dimension", dimension)
                .put("isDynamic", isDynamic)
                .put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @SimpleFunction(
        description = "根据模块名称获取对应的服务卡片信息，返回JSON格式。"
    )
    public String GetWidgetsByModule(String moduleName) {
        // The cards this component manages belong to the module its WidgetName names.
        return widgetName.equals(moduleName) ? GetAllWidgetInfo() : "[]";
    }

    @SimpleFunction(
        description = "注册一个服务卡片的表单ID，用于后续更新。"
    )
    public void RegisterFormId(String formId) {
        // Re-registering an id keeps its stored data instead of resetting it to an empty object.
        if (!cards.containsKey(formId)) {
            cards.put(formId, new JSONObject());
        }
        // Recomputed from the map rather than incremented, so duplicate registrations do not
        // inflate the count.
        registeredWidgetCount = cards.size();
    }

    @SimpleFunction(
        description = "取消注册一个服务卡片的表单ID。"
    )
    public void UnregisterFormId(String formId) {
        // Removing an id that was never registered changes nothing.
        cards.remove(formId);
        registeredWidgetCount = cards.size();
    }

    @SimpleFunction(
        description = "获取所有已注册的服务卡片表单ID列表，返回JSON格式。"
    )
    public String GetRegisteredFormIds() {
        // Ids are listed in the order they were first registered.
        return new JSONArray(cards.keySet()).toString();
    }

    // ============================================================
    // 事件
    // ============================================================

    @SimpleEvent(
        description = "服务卡片数据更新完成时触发。"
    )
    public void WidgetUpdated(String formId) {
        // Raised by update for each card it changes and by the daily refresh for every registered
        // card.
        EventDispatcher.dispatchEvent(this, "WidgetUpdated", formId);
    }

    @SimpleEvent(
        description = "服务卡片被用户点击时触发。"
    )
    public void WidgetClicked(String formId, String message) {
        EventDispatcher.dispatchEvent(this, "WidgetClicked", formId, message);
    }

    @SimpleEvent(
        description = "发生错误时触发，返回错误信息。"
    )
    public void Error(String errorMessage) {
        // Raised for invalid data or id JSON, unregistered ids and a malformed refresh time; the
        // failing call then returns without throwing.
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
