// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.view.View;
import android.widget.SeekBar;

/** A slider: a SeekBar on the screen. */
public class Slider extends AndroidViewComponent {
  private final SeekBar view;

  public Slider(ComponentContainer container) {
    super(container);
    view = new SeekBar(container.$context());
    container.$add(this);
  }

  @Override
  public View getView() {
    return view;
  }
}
