// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.view.View;
import android.view.ViewGroup;

/** Base of the components that show a view inside their container. */
public abstract class AndroidViewComponent implements Component {
  protected final ComponentContainer container;
  private int width = LENGTH_PREFERRED;
  private int height = LENGTH_PREFERRED;

  protected AndroidViewComponent(ComponentContainer container) {
    this.container = container;
  }

  public abstract View getView();

  @Override
  public Form getDispatchDelegate() {
    return container.$form();
  }

  public boolean Visible() {
    return getView().getVisibility() == View.VISIBLE;
  }

  public void Visible(boolean visible) {
    getView().setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public int Width() {
    return width >= 0 ? width : Math.round(getView().getWidth() / container.$form().deviceDensity());
  }

  /** Width in density-independent pixels, or LENGTH_PREFERRED / LENGTH_FILL_PARENT. */
  public void Width(int width) {
    this.width = width;
    applySize();
  }

  public int Height() {
    return height >= 0 ? height : Math.round(getView().getHeight() / container.$form().deviceDensity());
  }

  public void Height(int height) {
    this.height = height;
    applySize();
  }

  /**
   * In this stub the size is written straight into the view's own layout params, whereas App
   * Inventor's component passes the width and height to its container, which lays the child out.
   */
  private void applySize() {
    View view = getView();
    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (params == null) {
      params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    params.width = toPixels(width);
    params.height = toPixels(height);
    view.setLayoutParams(params);
  }

  private int toPixels(int length) {
    if (length == LENGTH_FILL_PARENT) return ViewGroup.LayoutParams.MATCH_PARENT;
    if (length < 0) return ViewGroup.LayoutParams.WRAP_CONTENT;
    return Math.round(length * container.$form().deviceDensity());
  }
}
