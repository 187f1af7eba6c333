/*
 * Builds a scrollable settings page from a JSON array of item definitions, checks and converts
 * each item's value to one fixed type, and can save each value separately in SharedPreferences.
 * SettingsItems runs validate, installs the items, keeps the still-valid values in memory, then
 * calls reload. reload merges in the stored values and calls render, which rebuilds every row.
 * Tapping a row goes through edit to a dialog, and confirming the dialog calls change; change
 * converts the value, saves it, updates the values map, re-renders and fires SettingChanged.
 * SetValue takes the same path but fires no event.
 */
package com.google.appinventor.components.runtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailDictionary;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一设置面板。
 *
 * <p>每个设置项独立保存，用户操作和 SetValue 编程修改都会按需自动保存；
 * 保存失败时界面不会提前改变。单击即改的项直接响应用户点击，需要输入或选择
 * 的值在确认后生效。
 */
@DesignerComponent(version = 1,
    category = ComponentCategory.UIENHANCE,
    description = "设置页：用表格搭建分组、开关、单选、多选、输入、滑块和操作项；自动保存并恢复设置，用户修改触发统一事件。",
    helpUrl = "https://appinventor-docs.example/reference/components/uienhance.html#SettingsList",
    iconName = "images/settingsList.png")
@SimpleObject
public class SettingsList extends AndroidViewComponent implements OnResumeListener, OnDestroyListener, OnClearListener {
  /**
   * Root view returned by getView; its only child is the vertical rows layout that render empties
   * and refills.
   */
  private final ScrollView view;
  private final LinearLayout rows;
  /**
   * Item definitions keyed by trimmed key, in definition order; render and restoreDefaults walk
   * this order, and update edits these JSONObjects in place.
   */
  private final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
  /**
   * Current converted values for items that hold a value: Boolean for switch, Double for slider,
   * String for single and input, JSONArray for multi.
   */
  private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
  /**
   * JSON text of the accepted item list; the getter returns it, AddItem builds on it, and
   * syncDefinition rewrites it after runtime edits.
   */
  private String definition = "[]";
  private String storageName = "Settings";
  private boolean autoSave = true;
  private int background = COLOR_DEFAULT, textColor = COLOR_DEFAULT;
  private float fontSize = 16;
  /**
   * The single open dialog, if any; dismissDialog closes it before another opens or before the
   * items it refers to change.
   */
  private AlertDialog dialog;

  public SettingsList(ComponentContainer container) {
    super(container);
    view = new ScrollView(container.$context());
    rows = new LinearLayout(container.$context());
    rows.setOrientation(LinearLayout.VERTICAL);
    view.addView(rows);
    container.$add(this);
    Width(LENGTH_PREFERRED);
    Height(LENGTH_PREFERRED);
    // These registrations let the form reload stored values on resume and close any open dialog on
    // destroy or clear.
    container.$form().registerForOnResume(this);
    container.$form().registerForOnDestroy(this);
    container.$form().registerForOnClear(this);
  }

  @Override public View getView() { return view; }

  /**
   * The prefix plus storageName picks the preferences file, so components with the same
   * StorageName read and write the same keys.
   */
  private SharedPreferences prefs() {
    return container.$context().getSharedPreferences("AI2Settings." + storageName, Context.MODE_PRIVATE);
  }

  /**
   * Converts dp to pixels with the form's density, for example 16 at density 2.0 gives 32.
   */
  private int dp(int value) {
    return Math.round(value * container.$form().deviceDensity());
  }

  /**
   * COLOR_DEFAULT means the theme decides: light text on a dark theme, dark text otherwise;
   * backgroundColor follows the same rule.
   */
  private int foregroundColor() {
    return textColor == COLOR_DEFAULT
        ? (container.$form().isDarkTheme() ? 0xFFEEEEEE : 0xFF222222)
        : textColor;
  }

  private int backgroundColor() {
    return background == COLOR_DEFAULT
        ? (container.$form().isDarkTheme() ? 0xFF202020 : 0xFFFFFFFF)
        : background;
  }

  private static boolean finite(double value) {
    return !Double.isNaN(value) && !Double.isInfinite(value);
  }

  /**
   * An item with no type field is treated as an action.
   */
  static String type(JSONObject item) {
    return item.optString("type", "action");
  }

  /**
   * Groups and actions carry no value, so reload, GetValue and restoreDefaults skip them.
   */
  static boolean hasValue(JSONObject item) {
    return !type(item).equals("group") && !type(item).equals("action");
  }

  /**
   * Parses the whole list and throws JSONException at the first bad item, so a caller can reject
   * the whole list before changing any state. It also writes the trimmed key back into each item.
   */
  static JSONArray validate(String json) throws JSONException {
    JSONArray all = new JSONArray(json);
    HashSet<String> keys = new HashSet<>();
    for (int i = 0; i < all.length(); i++) {
      JSONObject item = all.getJSONObject(i);
      if (!(item.opt("key") instanceof String)) throw new JSONException("编号须为文本");
      for (String field : new String[] { "type", "title", "summary" }) {
        if (item.has(field) && !(item.opt(field) instanceof String))
          throw new JSONException(field + "须为文本");
      }
      for (String field : new String[] { "visible", "enabled" }) {
        if (item.has(field) && !(item.opt(field) instanceof Boolean))
          throw new JSONException(field + "须为真或假");
      }
      if (item.has("default") && item.isNull("default"))
        throw new JSONException("默认值不能为空值");
      String key = item.optString("key").trim();
      String t = type(item);
      // Duplicates are checked after trimming, so " a" and "a" count as the same key.
      if (key.isEmpty() || !keys.add(key)) throw new JSONException("编号不能为空或重复：" + key);
      item.put("key", key);
      if (!(t.equals("group") || t.equals("switch") || t.equals("single") || t.equals("multi") ||
            t.equals("input") || t.equals("slider") || t.equals("action")))
        throw new JSONException("未知类型：" + t);
      if (t.equals("single") || t.equals("multi")) {
        JSONArray opts = item.optJSONArray("options");
        if (opts == null || opts.length() == 0) throw new JSONException("选择项需要候选项：" + key);
        HashSet<String> seen = new HashSet<>();
        for (int j = 0; j < opts.length(); j++)
          if (!(opts.get(j) instanceof String) || !seen.add(opts.getString(j)))
            throw new JSONException("候选项须为不重复的文本：" + key);
      }
      if (t.equals("slider")) {
        for (String field : new String[] { "min", "max", "step" })
          if (item.has(field) && !(item.opt(field) instanceof Number))
            throw new JSONException("滑块范围须为数字");
        double min = item.optDouble("min", 0), max = item.optDouble("max", 100),
            step = item.optDouble("step", 1);
        // Caps the number of steps at 10000; for example min 0, max 100, step 0.001 gives 100000
        // steps and is rejected.
        if (!finite(min) || !finite(max) || !finite(step) || max <= min || step <= 0
            || (max - min) / step > 10000)
          throw new JSONException("滑块范围或步长无效：" + key);
      }
      // Converts the default only to check it, and drops the result; a default that does not fit
      // rejects the whole list.
      if (hasValue(item)) normalize(item, defaultValue(item));
    }
    return all;
  }

  /**
   * An explicit default wins. Otherwise switch gives false, multi an empty list, slider its min,
   * single its first option (validate ensures there is one), and input "".
   */
  static Object defaultValue(JSONObject item) throws JSONException {
    if (item.has("default")) return item.get("default");
    String t = type(item);
    if (t.equals("switch")) return false;
    if (t.equals("multi")) return new JSONArray();
    if (t.equals("slider")) return item.optDouble("min", 0);
    if (t.equals("single")) return item.getJSONArray("options").getString(0);
    return "";
  }

  /**
   * Converts value to the item type's fixed form or throws JSONException; reload, GetValue and
   * change all depend on this to keep values consistent.
   */
  static Object normalize(JSONObject item, Object value) throws JSONException {
    String t = type(item);
    if (value == null || value == JSONObject.NULL) throw new JSONException("设置值不能为空值");
    if (t.equals("switch")) {
      if (value instanceof Boolean) return value;
      // Text is accepted when it reads "true" or "false", ignoring case.
      if ("true".equalsIgnoreCase(String.valueOf(value))) return true;
      if ("false".equalsIgnoreCase(String.valueOf(value))) return false;
      throw new JSONException("开关值须为真或假");
    }
    if (t.equals("slider")) {
      double n;
      try {
        n = Double.parseDouble(String.valueOf(value));
      } catch (NumberFormatException e) {
        throw new JSONException("滑块值须为数字");
      }
      if (!finite(n)) throw new JSONException("滑块值须为有限数字");
      double min = item.optDouble("min", 0), max = item.optDouble("max", 100),
          step = item.optDouble("step", 1);
      // The value is clamped, then snapped to the step grid counted from min, then clamped again
      // because rounding can pass max. For min 0, max 10, step 4: an input of 9.5 gives
      // round(2.375)=2, so 8; an input of 10 gives round(2.5)=3, so 12, which clamps to 10.
      n = Math.max(min, Math.min(max, n));
      return Math.max(min, Math.min(max, min + step * Math.round((n - min) / step)));
    }
    if (t.equals("single")) {
      String s = String.valueOf(value);
      for (String opt : options(item)) if (opt.equals(s)) return s;
      throw new JSONException("值不在候选项中");
    }
    if (t.equals("multi")) {
      // Values that are not already a JSONArray, such as a block list, are turned into one through
      // their JSON text.
      JSONArray input = value instanceof JSONArray
          ? (JSONArray) value
          : new JSONArray(JsonUtil.getJsonRepresentation(value));
      JSONArray selected = new JSONArray();
      HashSet<String> requested = new HashSet<>();
      for (int index = 0; index < input.length(); index++) {
        if (!(input.get(index) instanceof String))
          throw new JSONException("多选值须为文本列表");
        requested.add(input.getString(index));
      }
      // The result follows option order and drops duplicates. With options [a,b,c], an input of
      // [c,a,c] gives [a,c]; anything left in requested was not an option.
      for (String opt : options(item))
        if (requested.remove(opt)) selected.put(opt);
      if (!requested.isEmpty()) throw new JSONException("值不在候选项中");
      return selected;
    }
    // Any value is accepted here as its string form.
    if (t.equals("input")) return String.valueOf(value);
    throw new JSONException("此项没有设置值");
  }

  static String[] options(JSONObject item) throws JSONException {
    JSONArray opts = item.getJSONArray("options");
    String[] result = new String[opts.length()];
    for (int i = 0; i < result.length; i++) result[i] = opts.getString(i);
    return result;
  }

  /**
   * Turns a stored JSONArray into a YailList for blocks, or an empty list if the parse fails;
   * other values pass through unchanged.
   */
  private Object external(Object v) {
    if (v instanceof JSONArray)
      try {
        return YailList.makeList((List<?>) JsonUtil.getObjectFromJson(v.toString(), true));
      } catch (JSONException e) {
        return new YailList();
      }
    return v;
  }

  /**
   * Each item starts from its in-memory value or its default. When autoSave is on and a stored
   * entry exists, the stored entry wins; if it is malformed, the default is used, not the
   * in-memory value. Errors are reported per item and the loop goes on, then every row is rebuilt.
   */
  private void reload() {
    for (JSONObject item : items.values()) {
      if (!hasValue(item)) continue;
      String key = item.optString("key");
      try {
        Object value = values.containsKey(key)
            ? values.get(key)
            : normalize(item, defaultValue(item));
        if (autoSave && prefs().contains(key))
          try {
            // Entries are stored as one-element JSON arrays, the form change writes them in.
            value = normalize(item, new JSONArray(prefs().getString(key, "[]")).get(0));
          } catch (Exception malformed) {
            value = normalize(item, defaultValue(item));
          }
        values.put(key, value);
      } catch (JSONException e) { ErrorOccurred("Load", e.getMessage()); }
    }
    render();
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "编辑设置项：编号、类型、标题、说明、默认值及候选项；同编号保留已保存的值。")
  @DesignerProperty(defaultValue = "[]", editorType = "settings_items")
  public void SettingsItems(String json) {
    try {
      // Everything is validated and indexed into next before any field changes, so a bad list
      // leaves the current items, values and dialog untouched.
      JSONArray all = validate(json);
      LinkedHashMap<String, JSONObject> next = new LinkedHashMap<>();
      for (int i = 0; i < all.length(); i++)
        next.put(all.getJSONObject(i).getString("key"), all.getJSONObject(i));
      // Closes any open dialog first, because it may refer to an item that is about to be
      // replaced.
      dismissDialog();
      items.clear();
      items.putAll(next);
      definition = all.toString();
      // Removing keys through keySet removes those entries from the map, so values for deleted
      // items are dropped.
      values.keySet().retainAll(items.keySet());
      for (JSONObject item : items.values()) {
        if (!hasValue(item) || !values.containsKey(item.optString("key"))) continue;
        String key = item.optString("key");
        // Values kept across the change are converted again against the new definition; for
        // example, if the selected option was removed, the value is dropped and reload falls back
        // to the default or to the stored value.
        try { values.put(key, normalize(item, values.get(key))); } catch (Exception invalid) {
          values.remove(key);
        }
      }
      reload();
    } catch (Exception e) {
      ErrorOccurred("SettingsItems", e.getMessage());
    }
  }

  @SimpleProperty
  public String SettingsItems() { return definition; }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "用户和代码修改的值自动保存在本机；关闭后可用设置改变事件自行保存。")
  @DesignerProperty(defaultValue = "True", editorType = "boolean")
  public void AutoSave(boolean enabled) { autoSave = enabled; reload(); }

  @SimpleProperty public boolean AutoSave() { return autoSave; }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "同一应用内相同存储名称共享值；不同名称相互独立。")
  @DesignerProperty(defaultValue = "Settings", editorType = "string")
  public void StorageName(String name) {
    // A null or blank name falls back to "Settings". The in-memory values are cleared so that
    // values from the old storage do not carry over before reload reads the new file.
    storageName = name != null && !name.trim().isEmpty() ? name.trim() : "Settings";
    values.clear();
    reload();
  }

  @SimpleProperty public String StorageName() { return storageName; }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "背景颜色；默认跟随应用主题。")
  @DesignerProperty(defaultValue = "&H00000000", editorType = "color")
  public void BackgroundColor(int color) { background = color; render(); }

  @SimpleProperty public int BackgroundColor() { return background; }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "文字颜色；默认跟随应用主题。")
  @DesignerProperty(defaultValue = "&H00000000", editorType = "color")
  public void TextColor(int color) { textColor = color; render(); }

  @SimpleProperty public int TextColor() { return textColor; }

  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "标题字号。")
  @DesignerProperty(defaultValue = "16.0", editorType = "non_negative_float")
  public void FontSize(float size) { fontSize = finite(size) ? Math.max(8, size) : 16; render(); }

  @SimpleProperty public float FontSize() { return fontSize; }

  @SimpleFunction(description = "用字典列表批量设置项目，字段与设计器一致。")
  public void SetSettingsItems(YailList settingItems) {
    // Errors during validation are reported by SettingsItems under its own name; only a failure to
    // turn the list into JSON is reported here.
    try { SettingsItems(JsonUtil.getJsonRepresentation(settingItems)); }
    catch (JSONException e) { ErrorOccurred("SetSettingsItems", e.getMessage()); }
  }

  @SimpleFunction(description = "添加一个设置项字典；编号重复或参数无效时保留原列表并报错。")
  public void AddItem(YailDictionary settingItem) {
    try {
      // Appends to the current list and sends the whole list through SettingsItems again, so a
      // duplicate or bad item is rejected and the old list is kept.
      JSONArray all = new JSONArray(definition);
      all.put(new JSONObject(JsonUtil.getJsonRepresentation(settingItem)));
      SettingsItems(all.toString());
    } catch (JSONException e) { ErrorOccurred("AddItem", e.getMessage()); }
  }

  @SimpleFunction(description = "删除界面中的设置项，已保存的值保留，重新添加同编号可以恢复。")
  public void RemoveItem(String key) {
    dismissDialog();
    // Only memory and the rows change, not the preferences file; with autoSave on, re-adding the
    // key later restores the stored value through reload. An unknown key just re-renders.
    items.remove(key);
    values.remove(key);
    syncDefinition();
    render();
  }

  @SimpleFunction(description = "取设置值；编号不存在时返回备用值。")
  public Object GetValue(String key, Object fallback) {
    JSONObject item = items.get(key);
    if (item == null || !hasValue(item)) return fallback;
    // Reads the stored entry on each call, so a write made through another component with the same
    // StorageName is seen; a malformed entry is replaced by the default.
    if (autoSave && prefs().contains(key))
      try {
        values.put(key, normalize(item, new JSONArray(prefs().getString(key, "[]")).get(0)));
      } catch (Exception invalid) {
        try { values.put(key, normalize(item, defaultValue(item))); } catch (JSONException e) {
          ErrorOccurred("GetValue", e.getMessage());
        }
      }
    return values.containsKey(key) ? external(values.get(key)) : fallback;
  }

  @SimpleFunction(description = "设置并按需保存值，不触发设置改变事件；选择值须在候选项中，滑块值夹紧并按步长取整。")
  public void SetValue(String key, Object value) { change(key, value, false); }

  private void change(String key, Object value, boolean user) {
    JSONObject item = items.get(key);
    if (item == null) { ErrorOccurred("SetValue", "编号不存在：" + key); return; }
    try {
      // Converting first means bad input is reported before anything changes.
      Object next = normalize(item, value);
      // Refreshes the in-memory value from storage, so the comparison and the old value in the
      // event use what is actually saved.
      GetValue(key, null);
      Object old = values.get(key);
      // Values are compared by their string form, for example slider 5.0 against 5.0, so an
      // unchanged value neither saves nor fires an event.
      if (String.valueOf(next).equals(String.valueOf(old))) return;
      if (autoSave) {
        // 值包在单元素 JSON 数组中保存，读取时保留原类型
        JSONArray saved = new JSONArray().put(next);
        // commit writes synchronously and reports failure; on failure the method returns before
        // memory or the rows change.
        if (!prefs().edit().putString(key, saved.toString()).commit()) {
          ErrorOccurred("Save", "保存失败");
          return;
        }
      }
      values.put(key, next);
      render();
      // Only user actions and ResetDefaults pass user=true; SetValue changes are silent. Old and
      // new values are given to the event in their block form.
      if (user) SettingChanged(key, external(old), external(next));
    } catch (Exception e) { ErrorOccurred("SetValue", e.getMessage()); }
  }

  private void update(String key, String field, Object value) {
    JSONObject item = items.get(key);
    if (item == null) { ErrorOccurred("Update", "编号不存在：" + key); return; }
    // Setting the field directly skips validate, then syncDefinition keeps the definition text
    // matching the edited item.
    try { dismissDialog(); item.put(field, value); syncDefinition(); render(); }
    catch (JSONException e) { ErrorOccurred("Update", e.getMessage()); }
  }

  /**
   * Rebuilds the definition from items in their current order, so the SettingsItems getter and
   * AddItem see runtime edits and removals.
   */
  private void syncDefinition() {
    JSONArray all = new JSONArray();
    for (JSONObject item : items.values()) all.put(item);
    definition = all.toString();
  }

  @SimpleFunction(description = "修改设置项说明，例如缓存大小。")
  public void SetSummary(String key, String summary) { update(key, "summary", summary); }

  @SimpleFunction(description = "显示或隐藏设置项，不删除其值。")
  public void SetItemVisible(String key, boolean visible) { update(key, "visible", visible); }

  @SimpleFunction(description = "启用或禁用设置项；禁用后不接受用户操作。")
  public void SetItemEnabled(String key, boolean enabled) { update(key, "enabled", enabled); }

  @SimpleFunction(description = "弹出确认框；确认后恢复当前列表的默认值，改变的值逐项触发设置改变事件。")
  public void ResetDefaults() {
    dismissDialog();
    dialog = new AlertDialog.Builder(container.$context())
        .setTitle("恢复默认设置").setMessage("恢复当前设置页的默认值？")
        .setNegativeButton("取消", null)
        .setPositiveButton("恢复", (d, b) -> restoreDefaults()).create();
    dialog.show();
  }

  void restoreDefaults() {
    // Iterates a copy because event handlers run inside change and may call AddItem or RemoveItem.
    // Each reset goes through change with user=true, so only items whose value really changes save
    // and fire SettingChanged.
    for (JSONObject item : new ArrayList<>(items.values()))
      if (hasValue(item))
        try { change(item.optString("key"), defaultValue(item), true); }
        catch (JSONException invalid) { ErrorOccurred("ResetDefaults", invalid.getMessage()); }
  }

  @SimpleEvent(description = "仅用户确认修改或恢复默认时触发；新旧值按类型返回真/假、数字、文本或列表。")
  public void SettingChanged(String key, Object oldValue, Object newValue) {
    EventDispatcher.dispatchEvent(this, "SettingChanged", key, oldValue, newValue);
  }

  @SimpleEvent(description = "用户点击操作项时触发，由积木实现具体操作。")
  public void ActionClicked(String key) { EventDispatcher.dispatchEvent(this, "ActionClicked", key); }

  @SimpleEvent(description = "设置项配置、取值或保存失败；配置失败不替换原列表。")
  public void ErrorOccurred(String operation, String message) {
    EventDispatcher.dispatchEvent(this, "ErrorOccurred", operation, message);
  }

  private TextView label(String text, float size) {
    TextView label = new TextView(container.$context());
    label.setText(text);
    label.setTextSize(size);
    label.setTextColor(foregroundColor());
    return label;
  }

  private void render() {
    // Every row is rebuilt from items and values on each call; hidden items are skipped but keep
    // their values.
    rows.removeAllViews();
    view.setBackgroundColor(backgroundColor());
    for (JSONObject item : items.values()) {
      if (!item.optBoolean("visible", true)) continue;
      String key = item.optString("key"), t = type(item);
      LinearLayout row = new LinearLayout(container.$context());
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(android.view.Gravity.CENTER_VERTICAL);
      row.setPadding(dp(16), dp(12), dp(16), dp(12));
      LinearLayout text = new LinearLayout(container.$context());
      text.setOrientation(LinearLayout.VERTICAL);
      // Groups get a smaller title, no value, no click handler and no divider line.
      text.addView(label(item.optString("title", key), t.equals("group") ? fontSize - 2 : fontSize));
      String summary = item.optString("summary");
      if (!summary.isEmpty()) {
        TextView subtitle = label(summary, Math.max(8, fontSize - 3));
        subtitle.setAlpha(0.7f);
        text.addView(subtitle);
      }
      row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      boolean enabled = item.optBoolean("enabled", true);
      row.setEnabled(enabled);
      row.setAlpha(enabled ? 1 : 0.45f);
      if (t.equals("switch")) {
        Switch toggle = new Switch(container.$context());
        // The checked state is set before the listener is attached, so building the row does not
        // call change.
        toggle.setChecked(Boolean.TRUE.equals(values.get(key)));
        toggle.setEnabled(enabled);
        toggle.setContentDescription(item.optString("title", key));
        toggle.setOnCheckedChangeListener((button, checked) -> change(key, checked, true));
        row.addView(toggle);
        // A tap on the row flips the switch, which fires the listener and so calls change.
        row.setOnClickListener(v -> { if (enabled) toggle.setChecked(!toggle.isChecked()); });
      } else if (!t.equals("group")) {
        Object value = values.get(key);
        // Action rows show an arrow; a missing value shows as empty text.
        String shown = t.equals("action") ? "›" : String.valueOf(value == null ? "" : value);
        if (value instanceof JSONArray) {
          JSONArray array = (JSONArray) value;
          StringBuilder joined = new StringBuilder();
          for (int i = 0; i < array.length(); i++) {
            // Multi-choice values are joined in option order with "、".
            if (i > 0) joined.append("、");
            joined.append(array.optString(i));
          }
          shown = joined.toString();
        }
        TextView current = label(shown, fontSize - 2);
        current.setMaxWidth(dp(130));
        current.setMaxLines(3);
        current.setPadding(dp(8), 0, 0, 0);
        row.addView(current);
        // The enabled flag is checked again inside edit, so a disabled row does nothing on tap.
        row.setOnClickListener(v -> { if (enabled) edit(key); });
      }
      rows.addView(row);
      if (!t.equals("group")) {
        View line = new View(container.$context());
        line.setBackgroundColor(container.$form().isDarkTheme() ? 0xFF444444 : 0xFFDDDDDD);
        rows.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
      }
    }
  }

  void edit(String key) {
    JSONObject item = items.get(key);
    // Unknown, disabled or hidden items are ignored.
    if (item == null || !item.optBoolean("enabled", true) || !item.optBoolean("visible", true)) return;
    String t = type(item);
    // Actions fire ActionClicked and open no dialog.
    if (t.equals("action")) { ActionClicked(key); return; }
    dismissDialog();
    AlertDialog.Builder builder = new AlertDialog.Builder(container.$context())
        .setTitle(item.optString("title", key)).setNegativeButton("取消", null);
    try {
      if (t.equals("single")) {
        String[] opts = options(item);
        // The current option is preselected; if it is missing, indexOf returns -1 and nothing is
        // checked. A choice commits and closes the dialog at once.
        int selected = Arrays.asList(opts).indexOf(String.valueOf(values.get(key)));
        builder.setSingleChoiceItems(opts, selected, (d, i) -> { change(key, opts[i], true); d.dismiss(); });
      } else if (t.equals("multi")) {
        String[] opts = options(item);
        boolean[] selected = new boolean[opts.length];
        JSONArray current = (JSONArray) values.get(key);
        for (int i = 0; i < opts.length; i++)
          for (int j = 0; j < current.length(); j++)
            if (opts[i].equals(current.optString(j))) selected[i] = true;
        // The listener updates the selected array as boxes change, and OK builds the result from
        // it in option order.
        builder.setMultiChoiceItems(opts, selected, (d, i, checked) -> selected[i] = checked)
            .setPositiveButton("确定", (d, b) -> {
              JSONArray result = new JSONArray();
              for (int i = 0; i < opts.length; i++)
                if (selected[i]) result.put(opts[i]);
              change(key, result, true);
            });
      } else if (t.equals("input")) {
        EditText input = new EditText(container.$context());
        input.setText(String.valueOf(values.get(key)));
        builder.setView(input).setPositiveButton("确定", (d, b) -> change(key, input.getText().toString(), true));
      } else if (t.equals("slider")) {
        double min = item.optDouble("min", 0), max = item.optDouble("max", 100),
            step = item.optDouble("step", 1);
        SeekBar slider = new SeekBar(container.$context());
        // The seek bar has ceil((max-min)/step) positions, for example min 0, max 10, step 3 gives
        // 4, whose last position maps to 12 and is shown capped at 10.
        slider.setMax((int) Math.ceil((max - min) / step));
        // The cast relies on normalize storing slider values as Double; the position is the
        // value's step index counted from min.
        slider.setProgress((int) Math.round(((Number) values.get(key)).doubleValue() / step - min / step));
        LinearLayout panel = new LinearLayout(container.$context());
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView shown = label(String.valueOf(values.get(key)), fontSize);
        panel.addView(shown);
        panel.addView(slider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
            shown.setText(String.valueOf(Math.min(max, min + p * step)));
          }
          @Override public void onStartTrackingTouch(SeekBar s) {}
          @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        // OK is handled by a SettingsListSliderClick built from the same key, bounds, step and
        // seek bar.
        builder.setView(panel).setPositiveButton("确定",
            new SettingsListSliderClick(this, key, max, min, slider, step));
      } else return;
      dialog = builder.create();
      dialog.show();
    } catch (Exception e) { ErrorOccurred("Edit", e.getMessage()); }
  }

  /** The slider dialog's OK: commits the value the slider shows. */
  void onEditDialogClick(String key, double max, double min, SeekBar slider, double step,
      DialogInterface d, int b) {
    // The value is capped at max here, and change snaps it to the step grid again before saving.
    change(key, Math.min(max, min + slider.getProgress() * step), true);
  }

  private void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      // Clearing the field keeps a later call from dismissing an old dialog again.
      dialog = null;
    }
  }

  /**
   * Reloads on resume to pick up values stored while the form was in the background.
   */
  @Override public void onResume() { reload(); }
  @Override public void onDestroy() { dismissDialog(); }
  @Override public void onClear() { dismissDialog(); }
}
