// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime.util;

import android.util.TypedValue;
import android.widget.TextView;

public final class TextViewUtil {
  private TextViewUtil() {
  }

  public static void setFontSize(TextView textView, float size) {
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
  }

  public static void setTextColor(TextView textView, int color) {
    textView.setTextColor(color);
  }
}
