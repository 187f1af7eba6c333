/*
 * Shows a list of option strings as a group of Android radio buttons and reports which one the
 * user picks. Each button's id encodes its position, so the checked-change listener turns the id
 * back into a 1-based index and fires AfterSelecting. Setting the options, either as a list or as
 * a comma string, rebuilds every button and resets the selection to 0. Setting Selection or
 * SelectionIndex stores the index and checks the matching button. Font size, text color and
 * enabled state are kept in fields, so rebuild applies them to new buttons and each setter applies
 * them to the existing ones.
 */
package com.google.appinventor.components.runtime;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.ElementsUtil;
import com.google.appinventor.components.runtime.util.TextViewUtil;
import com.google.appinventor.components.runtime.util.YailList;

/**
 * 单选框：一组互斥的单选按钮，一次只能选一项，适合问卷、表单、设置页。
 *
 * 选项在设计器里用逗号分隔填写（如 男,女），或在代码块里设置列表；
 * 用户点选后触发「选择完成」。
 */

@DesignerComponent(
    category = ComponentCategory.USERINTERFACE,
    description = "单选框：一组互斥的单选按钮，一次只能选一项，适合问卷、表单、设置页。" +
        "选项在设计器里用逗号分隔填写（如 男,女），或在代码块里设置列表；" +
        "用户点选后触发「选择完成」。",
    helpUrl = "https://www.docs.example/reference/components/userinterface.html#RadioGroup",
    iconName = "images/radioGroup.png",
    nonVisible = false,
    version = 1
    )
@SimpleObject
public final class RadioGroup extends AndroidViewComponent {

  // 选项按钮的 id 从 1000 起，第 i 项（从 0 数）的 id 为 1000 + i
  private static final int ID_BASE = 1000;

  /**
   * The platform RadioGroup returned by getView; rebuild adds only RadioButton children to it,
   * which the appearance setters rely on when they cast each child.
   */
  private final android.widget.RadioGroup view;

  private YailList items = new YailList();
  /**
   * Holds a 1-based index into items, where 0 means nothing is selected; the listener and
   * SelectionIndex are the only places it is set to a nonzero value.
   */
  private int selectionIndex = 0;
  private boolean horizontal = false;
  private float fontSize = 14;
  private int textColor = 0;  // 0 = 用系统默认文字色
  private boolean enabled = true;
  private boolean updating = false;  // 重建选项或代码设置选中时忽略点选事件

  public RadioGroup(ComponentContainer container) {
    super(container);
    view = new android.widget.RadioGroup(container.$context());
    view.setOrientation(LinearLayout.VERTICAL);
    view.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(android.widget.RadioGroup group, int checkedId) {
        // checkedId is -1 when the group is cleared, so ids below ID_BASE never map to an option;
        // updating suppresses events caused by rebuild and applySelection.
        if (updating || checkedId < ID_BASE) {
          return;
        }
        // Turns the button id back into a 1-based index; for example, id 1002 gives 1002 - 1000 +
        // 1 = 3, the third option.
        selectionIndex = checkedId - ID_BASE + 1;
        // selectionIndex must be updated before this call, because Selection() reads
        // items[selectionIndex - 1].
        AfterSelecting(Selection());
      }
    });
    container.$add(this);
  }

  @Override
  public View getView() {
    return view;
  }

  @SimpleEvent(description = "用户点选某一项后触发，selection 是选中项的文字。在代码里设置选中项不触发。")
  public void AfterSelecting(final String selection) {
    EventDispatcher.dispatchEvent(this, "AfterSelecting", selection);
  }

  // ---- 选项 ----

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "全部选项（列表）。")
  public YailList Elements() {
    return items;
  }

  @SimpleProperty(description = "用列表设置全部选项，原来的选中状态清空。")
  public void Elements(final YailList itemList) {
    // items is replaced before rebuild because rebuild reads it to create the buttons.
    items = ElementsUtil.elements(itemList, "RadioGroup");
    rebuild();
  }

  @DesignerProperty(
      defaultValue = "",
      editorType = "textArea")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "用逗号分隔的文字设置全部选项，如：男,女")
  public void ElementsFromString(final String itemstring) {
    // Goes through Elements so the comma-string form also rebuilds the buttons and clears the
    // selection.
    Elements(ElementsUtil.elementsFromString(itemstring));
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "选中项的文字；一项都没选时为空文本。")
  public String Selection() {
    // For items [男, 女] and selectionIndex 2, this returns items[1], which is 女.
    return (selectionIndex == 0) ? "" : items.getString(selectionIndex - 1);
  }

  @DesignerProperty(defaultValue = "",
      editorType = "string")
  @SimpleProperty(description = "按文字选中某一项（不触发「选择完成」）；" +
      "没有这一项则清空选择。")
  public void Selection(final String value) {
    // The index found for the text goes through SelectionIndex, so matching by text and selecting
    // by number share the same range handling and button update.
    SelectionIndex(ElementsUtil.setSelectedIndexFromValue(value, items));
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "选中项的序号，从 1 开始；一项都没选时为 0。")
  public int SelectionIndex() {
    return selectionIndex;
  }

  @SimpleProperty(description = "按序号选中某一项（从 1 开始，不触发「选择完成」）；" +
      "设为 0 或超出范围则清空选择。")
  public void SelectionIndex(final int index) {
    // The checked index from ElementsUtil is stored first, and applySelection then mirrors it onto
    // the buttons.
    selectionIndex = ElementsUtil.selectionIndex(index, items);
    applySelection();
  }

  // ---- 外观 ----

  @DesignerProperty(
      defaultValue = "False",
      editorType = "boolean")
  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "横向排列：各选项排成一行；默认竖向一行一个。")
  public void Horizontal(final boolean value) {
    horizontal = value;
    view.setOrientation(value ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE)
  public boolean Horizontal() {
    return horizontal;
  }

  @DesignerProperty(
      defaultValue = "14.0",
      editorType = "non_negative_float")
  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "选项文字的字号。")
  public void FontSize(final float size) {
    fontSize = size;
    // Already-built buttons are resized here, and the stored size covers any buttons rebuild
    // creates later.
    for (int i = 0; i < view.getChildCount(); i++) {
      TextViewUtil.setFontSize((RadioButton) view.getChildAt(i), size);
    }
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE)
  public float FontSize() {
    return fontSize;
  }

  @DesignerProperty(
      defaultValue = "&H00000000",
      editorType = "color")
  @SimpleProperty(category = PropertyCategory.APPEARANCE,
      description = "选项文字的颜色。")
  public void TextColor(final int argb) {
    textColor = argb;
    // applyTextColor skips the color 0, so setting 0 leaves existing buttons with whatever color
    // they already show.
    for (int i = 0; i < view.getChildCount(); i++) {
      applyTextColor((RadioButton) view.getChildAt(i));
    }
  }

  @SimpleProperty(category = PropertyCategory.APPEARANCE)
  public int TextColor() {
    return textColor;
  }

  @DesignerProperty(
      defaultValue = "True",
      editorType = "boolean")
  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "是否可以点选。")
  public void Enabled(final boolean value) {
    enabled = value;
    // Enabled is set on each button, not on the group; rebuild copies the stored flag onto new
    // buttons.
    for (int i = 0; i < view.getChildCount(); i++) {
      view.getChildAt(i).setEnabled(value);
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean Enabled() {
    return enabled;
  }

  // ---- 内部：重建选项、应用选中 ----

  private void rebuild() {
    // Raised so that clearing and removing buttons does not reach AfterSelecting; the finally
    // block lowers it even if building a button throws.
    updating = true;
    try {
      // The check is cleared before the buttons are removed, so the group keeps no checked id that
      // points at a removed view.
      view.clearCheck();
      view.removeAllViews();
      for (int i = 0; i < items.size(); i++) {
        RadioButton rb = new RadioButton(view.getContext());
        // Button i gets id 1000 + i, which the listener and applySelection both decode.
        rb.setId(ID_BASE + i);
        rb.setText(items.getString(i));
        rb.setEnabled(enabled);
        TextViewUtil.setFontSize(rb, fontSize);
        applyTextColor(rb);
        view.addView(rb);
      }
    } finally {
      updating = false;
    }
    // The index is reset after the loop; the new buttons start unchecked, which matches the value
    // 0.
    selectionIndex = 0;  // 列表重设后原来的选中状态清空
  }

  private void applySelection() {
    // view.check and clearCheck notify the listener, and the flag makes it return without firing
    // AfterSelecting.
    updating = true;
    try {
      if (selectionIndex == 0) {
        view.clearCheck();
      } else {
        // Index 2 checks the button with id 1000 + 2 - 1 = 1001, which is the second option.
        view.check(ID_BASE + selectionIndex - 1);
      }
    } finally {
      updating = false;
    }
  }

  private void applyTextColor(final RadioButton rb) {
    if (textColor != 0) {
      TextViewUtil.setTextColor(rb, textColor);
    }
  }

}
