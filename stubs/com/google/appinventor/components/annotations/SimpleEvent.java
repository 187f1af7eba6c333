// Stand-in for App Inventor's component annotation (the host's build tools read it); not served by any registry.
package com.google.appinventor.components.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimpleEvent {
  String description() default "";
  boolean userVisible() default true;
}
