/*
 * Builds theme JSON with colours, font size and padding from a scene profile, flavor and accent
 * colour, and applies such a theme to views. BuildSceneTheme stores the theme in lastThemeJson and
 * raises ThemeBuilt. ApplyThemeToTemplate themes a layout made by HarmonyTemplateRenderer, found
 * by its root name and section child names. ApplyThemeToForm themes the whole screen. Both walk
 * the views with apply, record the count through applied and raise ThemeApplied, or raise
 * ThemeApplyFailed; they read only the backgroundColor, textColor, fontSize and padding keys.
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
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.EventDispatcher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鸿蒙样式构建组件
 * 根据场景档位和强调色生成主题 JSON，可应用到模板和当前屏幕
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOSKIT,
    description = "鸿蒙场景样式组件，根据场景档位和强调色生成主题 JSON，" +
        "并可将主题应用到模板落地结果或当前屏幕，实现统一的视觉风格。",
    iconName = "images/harmonystylekit.png",
    nonVisible = true,
    version = 1
)
@SimpleObject
public class HarmonyStyleKit extends AndroidNonvisibleComponent {

    /** The accent colour when the given one is blank or malformed. */
    private static final String DEFAULT_ACCENT = "#0A59F7";

    /**
     * Changed only by BuildSceneTheme; the apply methods take their theme as an argument and do
     * not read this field.
     */
    private String lastThemeJson = "";
    /**
     * Updated only when an apply succeeds, so a failed apply keeps the previous count.
     */
    private int lastAppliedCount = 0;

    public HarmonyStyleKit(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次生成的主题 JSON。")
    public String LastThemeJson() {
        return lastThemeJson;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "最近一次主题应用所影响的组件数量。")
    public int LastAppliedCount() {
        return lastAppliedCount;
    }

    @SimpleFunction(description = "根据场景档位、风格和强调色构建主题 JSON。")
    public String BuildSceneTheme(String sceneProfile, String flavor, String accentColorText) {
        String profile = sceneProfile == null ? "" : sceneProfile.trim().toLowerCase();
        // A missing flavor means "light"; only "dark" switches palettes, so a value like "sepia"
        // keeps the light colours but is recorded as given.
        String style = flavor == null || flavor.trim().isEmpty() ? "light" : flavor.trim().toLowerCase();
        boolean dark = "dark".equals(style);
        String accent = accentColorText == null ? "" : accentColorText.trim();
        try {
            // Parsed only to validate it; "#RRGGBB", "#AARRGGBB" and colour names pass and are
            // stored as typed, while empty or malformed text falls back to the default.
            Color.parseColor(accent);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            accent = DEFAULT_ACCENT;
        }
        // Larger windows (medium, expanded) get larger text and more room.
        int step = "expanded".equals(profile) ? 2 : "medium".equals(profile) ? 1 : 0;
        try {
            // step 0, 1 and 2 give fontSize 14, 16, 18 and padding 8, 12, 16. An unknown profile
            // such as "large" gets step 0 but is stored as given.
            lastThemeJson = new JSONObject()
                .put("sceneProfile", profile.isEmpty() ? "compact" : profile)
                .put("flavor", style)
                .put("accentColor", accent)
                .put("backgroundColor", dark ? "#1F1F1F" : "#F1F3F5")
                .put("textColor", dark ? "#E5E5E5" : "#182431")
                .put("fontSize", 14 + 2 * step)
                .put("padding", 8 + 4 * step)
                .toString();
        } catch (JSONException e) {
            // Wrapped in an unchecked exception so the method need not declare JSONException.
            throw new IllegalStateException(e);
        }
        // Raised after the field is stored, so handlers see the new theme through LastThemeJson.
        ThemeBuilt(style, lastThemeJson);
        return lastThemeJson;
    }

    @SimpleFunction(description = "将主题应用到模板落地生成的布局上。")
    public boolean ApplyThemeToTemplate(String rootName, String templateJson, String themeJson) {
        try {
            // Both strings are parsed before any view changes, so malformed JSON or a missing
            // "sections" array fails without touching the screen.
            JSONObject theme = new JSONObject(themeJson);
            JSONArray sections = new JSONObject(templateJson).getJSONArray("sections");
            Component root = form.findComponent(rootName);
            // A non-visible component or an unknown name has no view to theme.
            if (!(root instanceof AndroidViewComponent)) {
                ThemeApplyFailed("找不到模板根布局：" + rootName);
                return false;
            }
            // The root gets the background and padding; the renderer names each section's child
            // after it (<root>_<section name>), and those are themed with what they hold.
            View rootView = ((AndroidViewComponent) root).getView();
            rootView.setBackgroundColor(Color.parseColor(theme.getString("backgroundColor")));
            // Theme padding is in density-independent units; at density 2.0 a padding of 12
            // becomes 24 pixels.
            int padding = Math.round(theme.getInt("padding") * form.deviceDensity());
            rootView.setPadding(padding, padding, padding, padding);
            // Starts at one for the root, which is themed here rather than by apply.
            int count = 1;
            for (int i = 0; i < sections.length(); i++) {
                // Section children are looked up by the renderer's naming, so one missing or
                // renamed is skipped without failing.
                Component child = form.findComponent(rootName + "_"
                    + sections.getJSONObject(i).getString("name"));
                if (child instanceof AndroidViewComponent) {
                    // root is false so section children keep their own background while their
                    // contents get text colour, size and padding.
                    count += apply(((AndroidViewComponent) child).getView(), theme, false);
                }
            }
            return applied(rootName, count);
        } catch (JSONException | IllegalArgumentException e) {
            ThemeApplyFailed("主题或模板 JSON 无效：" + e.getMessage());
            return false;
        }
    }

    @SimpleFunction(description = "将主题应用到当前屏幕。")
    public boolean ApplyThemeToForm(String themeJson) {
        try {
            JSONObject theme = new JSONObject(themeJson);
            // The activity's content frame holds every view on the screen, and passing root true
            // gives it the background.
            View content = form.findViewById(android.R.id.content);
            return applied(form.formName, apply(content, theme, true));
        } catch (JSONException | IllegalArgumentException e) {
            ThemeApplyFailed("主题 JSON 无效：" + e.getMessage());
            return false;
        }
    }

    /**
     * Records the count and raises ThemeApplied; it always returns true so the apply methods can
     * return its result directly.
     */
    private boolean applied(String rootName, int count) {
        lastAppliedCount = count;
        ThemeApplied(rootName, count);
        return true;
    }

    /**
     * Themes the view and what it holds: the root gets the background, every layout the padding,
     * every text its colour and size. Returns how many views it changed.
     */
    private int apply(View view, JSONObject theme, boolean root) throws JSONException {
        int count = 0;
        // Any TextView, including subclasses, gets the text colour and size and counts as one
        // view, with no background, padding or descent.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.parseColor(theme.getString("textColor")));
            ((TextView) view).setTextSize(theme.getInt("fontSize"));
            return 1;
        }
        if (root) {
            view.setBackgroundColor(Color.parseColor(theme.getString("backgroundColor")));
        }
        // Every layout gets the density-scaled padding and then themes each of its children in
        // turn.
        if (view instanceof ViewGroup) {
            int padding = Math.round(theme.getInt("padding") * form.deviceDensity());
            view.setPadding(padding, padding, padding, padding);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += apply(((ViewGroup) view).getChildAt(i), theme, false);
            }
        }
        // Counts this view plus everything changed below it; a layout holding two TextViews and
        // one image view returns 1 + 2 + 1 = 4.
        return count + 1;
    }

    @SimpleFunction(description = "获取最近一次生成的主题 JSON。")
    public String GetLastThemeJson() {
        return lastThemeJson;
    }

    @SimpleFunction(description = "获取最近一次主题应用所影响的组件数量。")
    public int GetLastAppliedCount() {
        return lastAppliedCount;
    }

    @SimpleEvent(description = "生成主题后触发。")
    public void ThemeBuilt(String flavor, String themeJson) {
        EventDispatcher.dispatchEvent(this, "ThemeBuilt", flavor, themeJson);
    }

    @SimpleEvent(description = "主题应用完成后触发。")
    public void ThemeApplied(String rootName, int componentCount) {
        EventDispatcher.dispatchEvent(this, "ThemeApplied", rootName, componentCount);
    }

    @SimpleEvent(description = "主题应用失败时触发。")
    public void ThemeApplyFailed(String message) {
        EventDispatcher.dispatchEvent(this, "ThemeApplyFailed", message);
    }
}
