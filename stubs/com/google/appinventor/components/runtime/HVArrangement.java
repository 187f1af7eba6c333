// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A horizontal or vertical arrangement: a LinearLayout that holds other components; a scroll
 * arrangement shows it inside a ScrollView (vertical) or HorizontalScrollView.
 */
public class HVArrangement extends AndroidViewComponent implements ComponentContainer {
  private final LinearLayout layout;
  private final View view;

  public HVArrangement(ComponentContainer container, int orientation) {
    this(container, orientation, false);
  }

  public HVArrangement(ComponentContainer container, int orientation, boolean scrollable) {
    super(container);
    layout = new LinearLayout(container.$context());
    layout.setOrientation(orientation);
    if (!scrollable) {
      view = layout;
    } else {
      android.view.ViewGroup scroll = orientation == LinearLayout.VERTICAL
          ? new ScrollView(container.$context()) : new HorizontalScrollView(container.$context());
      scroll.addView(layout);
      view = scroll;
    }
    container.$add(this);
  }

  @Override
  public View getView() {
    return view;
  }

  @Override
  public Form $form() {
    return container.$form();
  }

  @Override
  public Activity $context() {
    return container.$context();
  }

  @Override
  public void $add(AndroidViewComponent component) {
    layout.addView(component.getView());
  }
}
