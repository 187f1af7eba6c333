// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/** A drawing surface whose touches extensions can take through gesture detectors. */
public class Canvas extends AndroidViewComponent {

  /** Receives the canvas's touch events; true when it used the event. */
  public interface ExtensionGestureDetector {
    boolean onTouchEvent(MotionEvent event);
  }

  private final List<ExtensionGestureDetector> detectors = new ArrayList<>();
  private final CanvasView view;

  public Canvas(ComponentContainer container) {
    super(container);
    view = new CanvasView(container.$context());
    container.$add(this);
  }

  @Override
  public View getView() {
    return view;
  }

  public void registerCustomGestureDetector(ExtensionGestureDetector detector) {
    detectors.add(detector);
  }

  public void removeCustomGestureDetector(ExtensionGestureDetector detector) {
    detectors.remove(detector);
  }

  /** Clears what was drawn. */
  public void Clear() {
    view.setBackground(null);
    view.invalidate();
  }

  private class CanvasView extends View {
    CanvasView(Context context) {
      super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Only detectors see touches here, while App Inventor's Canvas also raises Touched and
      // Dragged events.
      boolean used = false;
      for (ExtensionGestureDetector detector : new ArrayList<>(detectors)) {
        used |= detector.onTouchEvent(event);
      }
      return used || super.onTouchEvent(event);
    }
  }
}
