// Stand-in for App Inventor's component annotation (the host's build tools read it); not served by any registry.
package com.google.appinventor.components.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DesignerProperty {
  String PROPERTY_TYPE_BOOLEAN = "boolean";

  String editorType() default "text";
  String defaultValue() default "";
  String[] editorArgs() default {};
}
