// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

/** Base of the components that have no view of their own. */
public abstract class AndroidNonvisibleComponent implements Component {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }

  @Override
  public Form getDispatchDelegate() {
    return form;
  }
}
