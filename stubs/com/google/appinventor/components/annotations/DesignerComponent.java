// Stand-in for App Inventor's component annotation (the host's build tools read it); not served by any registry.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;
import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DesignerComponent {
  int version();
  String versionName() default "";
  String description() default "";
  ComponentCategory category() default ComponentCategory.INTERNAL;
  boolean nonVisible() default false;
  String iconName() default "";
  String helpUrl() default "";
  int androidMinSdk() default 7;
}
