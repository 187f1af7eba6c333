/*
 * Attaches a filtered dropdown of candidate words to text boxes. SetSuggestions creates one
 * Binding per box, which registers itself as the box's text watcher and chains a focus listener.
 * Each edit runs update. Update filters the candidates by Threshold, MatchAnywhere and MaxResults
 * into the list behind the popup's adapter. Tapping a row writes the word into the box with the
 * watcher muted, then fires SuggestionSelected. onDestroy and onClear dismiss every popup and
 * detach the listeners.
 */
package com.google.appinventor.components.runtime;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A logical extension. Attaches a dropdown suggestion list to a text box:
 * a popup of matching candidates appears under the box as the user types,
 * and tapping one fills it in. The candidate list can be set from Blocks
 * with the {@code SetSuggestions} call.
 *
 * <p>The internal popup lives on the form, so this component shows
 * nothing on its own.
 */
@DesignerComponent(
    version = AutoComplete.VERSION,
    description = "自动完成：给文本输入框加上下拉联想，输入时在下方弹出匹配的候选词，"
        + "点一下自动填入。用「设置候选词」给某个输入框指定候选列表即可。",
    category = ComponentCategory.UIENHANCE,
    nonVisible = true,
    iconName = "images/autoComplete.png",
    helpUrl = "https://docs.example/reference/components/uienhance.html#AutoComplete")
@SimpleObject
public class AutoComplete extends AndroidNonvisibleComponent
    implements Component, OnDestroyListener, OnClearListener {

  public static final int VERSION = 1;

  /**
   * Keyed by the text box object. A Binding is made on the first SetSuggestions for a box and
   * reused after that, so each box gets its listeners only once.
   */
  private final Map<TextBoxBase, Binding> bindings = new HashMap<>();

  /** The component is being destroyed; the screen is closing. */
  private boolean destroyed;

  private int threshold = 1;        // minimum characters before suggesting
  private int maxResults = 8;
  private boolean matchAnywhere = true;  // contains vs startsWith

  public AutoComplete(ComponentContainer container) {
    super(container.$form());
    form.registerForOnDestroy(this);
    form.registerForOnClear(this);
  }

  public void onDestroy() {
    destroyed = true;
    for (Binding b : bindings.values()) {
      b.popup.dismiss();
      b.edit.removeTextChangedListener(b);
      // The earlier listener is restored only if ours is still the one installed; if something
      // replaced it later, that listener is left in place.
      if (b.edit.getOnFocusChangeListener() == b.focusListener) {
        b.edit.setOnFocusChangeListener(b.previousFocusListener);
      }
    }
    bindings.clear();
  }

  public void onClear() {
    // Shares the full teardown, including setting destroyed, so later SetSuggestions calls return
    // without binding anything.
    onDestroy();
  }

  // --- Events -------------------------------------------------------------

  @SimpleEvent(
      description = "用户点了某个候选词时触发（候选词已自动填入输入框）。")
  public void SuggestionSelected(TextBoxBase textBox, String selection) {
    EventDispatcher.dispatchEvent(this, "SuggestionSelected", textBox, selection);
  }

  // --- Functions ----------------------------------------------------------

  @SimpleFunction(
      description = "给文本输入框设置候选词列表；再次调用会替换原来的候选词。")
  public void SetSuggestions(TextBoxBase textBox, YailList suggestions) {
    if (destroyed || textBox == null) {
      return;
    }
    Binding binding = bindings.get(textBox);
    if (binding == null) {
      binding = new Binding(textBox);
      bindings.put(textBox, binding);
    }
    // The list is replaced, not appended to: calling with apple and pear, then with plum, leaves
    // only plum. Null and empty entries are dropped, while duplicates are kept and would each
    // appear.
    binding.suggestions.clear();
    if (suggestions != null) {
      for (Object word : suggestions.toArray()) {
        if (word != null && !word.toString().isEmpty()) {
          binding.suggestions.add(word.toString());
        }
      }
    }
  }

  /** How many suggestions a box currently has. */
  int suggestionCount(TextBoxBase textBox) {
    Binding binding = bindings.get(textBox);
    return binding == null ? 0 : binding.suggestions.size();
  }

  // --- Properties ---------------------------------------------------------

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "至少输入几个字才开始提示，默认 1。")
  public int Threshold() {
    return threshold;
  }

  @DesignerProperty(defaultValue = "1", editorType = "non_negative_integer")
  @SimpleProperty
  public void Threshold(int threshold) {
    // Values below 1 become 1, so 0 or -3 still require one typed character before the popup
    // opens.
    this.threshold = Math.max(1, threshold);
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "最多显示几条候选词，默认 8。")
  public int MaxResults() {
    return maxResults;
  }

  @DesignerProperty(defaultValue = "8", editorType = "non_negative_integer")
  @SimpleProperty
  public void MaxResults(int maxResults) {
    // Clamped to at least 1, so for 0 or a negative value the filter loop still stops after the
    // first match.
    this.maxResults = Math.max(1, maxResults);
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "为真时候选词里任意位置包含输入内容就算匹配（默认）；为假时只匹配开头。")
  public boolean MatchAnywhere() {
    return matchAnywhere;
  }

  @DesignerProperty(defaultValue = "True", editorType = "boolean")
  @SimpleProperty
  public void MatchAnywhere(boolean anywhere) {
    matchAnywhere = anywhere;
  }

  // --- Internals ----------------------------------------------------------

  /** One per bound text box: the watcher, popup, and candidate list. */
  private final class Binding implements TextWatcher {
    final TextBoxBase textBox;
    final EditText edit;
    final List<String> suggestions = new ArrayList<>();
    final List<String> shown = new ArrayList<>();
    final ArrayAdapter<String> adapter;
    final ListPopupWindow popup;
    final View.OnFocusChangeListener previousFocusListener;
    final View.OnFocusChangeListener focusListener;

    /** True while we set the text ourselves after the user taps a row. */
    boolean filling = false;

    Binding(TextBoxBase textBox) {
      this.textBox = textBox;
      edit = (EditText) textBox.getView();

      // The adapter wraps the shown list itself, so update edits that list in place and then calls
      // notifyDataSetChanged instead of building a new adapter.
      adapter = new ArrayAdapter<>(form, android.R.layout.simple_list_item_1, shown);

      popup = new ListPopupWindow(form);
      popup.setAnchorView(edit);
      popup.setAdapter(adapter);
      // Non-modal, so the text box keeps receiving keystrokes while the popup is open.
      popup.setModal(false);
      popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Guards against a position that no longer exists if shown changed between display and
          // tap.
          if (position < 0 || position >= shown.size()) {
            return;
          }
          String picked = shown.get(position);
          // While filling is set, afterTextChanged skips update. Without it, setText would
          // refilter and could reopen the popup with other words containing the picked one.
          filling = true;
          edit.setText(picked);
          // Puts the caret after the inserted word.
          edit.setSelection(edit.getText().length());
          filling = false;
          popup.dismiss();
          SuggestionSelected(textBox, picked);
        }
      });

      edit.addTextChangedListener(this);
      // Keep any existing focus listener working — chain ours after it.
      previousFocusListener = edit.getOnFocusChangeListener();
      focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          if (previousFocusListener != null) {
            previousFocusListener.onFocusChange(v, hasFocus);
          }
          if (!hasFocus) {
            popup.dismiss();
          }
        }
      };
      edit.setOnFocusChangeListener(focusListener);
    }

    void update() {
      // Measured after trimming: typing two spaces and then ap counts as two characters against
      // threshold.
      String typed = edit.getText().toString().trim();
      shown.clear();
      // An unfocused box never shows suggestions; in that case the list is only cleared and the
      // popup dismissed.
      if (typed.length() >= threshold && edit.hasFocus()) {
        // Matching ignores case and uses Locale.ROOT so it does not vary with the device locale.
        // For example, typed Ap becomes ap: with MatchAnywhere both Apple and Grape match, and
        // without it only Apple does.
        String needle = typed.toLowerCase(Locale.ROOT);
        for (String s : suggestions) {
          String lower = s.toLowerCase(Locale.ROOT);
          boolean match = matchAnywhere ? lower.contains(needle) : lower.startsWith(needle);
          // Don't offer the word that's already fully typed.
          if (match && !s.equals(typed)) {
            shown.add(s);
            // Candidates are taken in the order they were given to SetSuggestions, and the scan
            // stops once maxResults are collected.
            if (shown.size() >= maxResults) {
              break;
            }
          }
        }
      }
      adapter.notifyDataSetChanged();
      if (shown.isEmpty()) {
        popup.dismiss();
      } else if (edit.getWindowToken() != null) {
        popup.show();
      }
    }

    // TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Only afterTextChanged does any work; the other two methods exist to satisfy TextWatcher.
     */
    public void afterTextChanged(Editable s) {
      if (!filling) {
        update();
      }
    }
  }
}
