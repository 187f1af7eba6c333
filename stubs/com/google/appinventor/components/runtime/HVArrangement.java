// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A horizontal or vertical arrangement: a LinearLayout that holds other components, shown inside
 * a FrameLayout, or for a scroll arrangement a ScrollView (vertical) or HorizontalScrollView, so
 * that the view's first child is always the inner layout.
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
    ViewGroup wrapper = !scrollable ? new FrameLayout(container.$context())
        : orientation == LinearLayout.VERTICAL ? new ScrollView(container.$context())
        : new HorizontalScrollView(container.$context());
    wrapper.addView(layout);
    view = wrapper;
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
