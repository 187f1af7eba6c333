// Stand-in for App Inventor's runtime (the host that loads these extensions); not served by any registry.
package com.google.appinventor.components.runtime;

/** The screen of the live-testing companion app. */
public class ReplForm extends Form {
}
