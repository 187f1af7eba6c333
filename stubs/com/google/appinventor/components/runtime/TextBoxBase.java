// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.view.View;
import android.widget.EditText;

/** A text box: an EditText on the screen. */
public class TextBoxBase extends AndroidViewComponent {
  private final EditText view;

  public TextBoxBase(ComponentContainer container) {
    super(container);
    view = new EditText(container.$context());
    container.$add(this);
  }

  @Override
  public View getView() {
    return view;
  }
}
