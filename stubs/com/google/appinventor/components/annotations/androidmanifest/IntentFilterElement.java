// Stand-in for App Inventor's component annotation (the host's build tools read it); not served by any registry.
package com.google.appinventor.components.annotations.androidmanifest;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface IntentFilterElement {
  ActionElement[] actionElements() default {};
  CategoryElement[] categoryElements() default {};
}
