// Stand-in for App Inventor's component annotation (the host's build tools read it); not served by any registry.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.annotations.androidmanifest.MetaDataElement;
import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UsesApplicationMetadata {
  MetaDataElement[] metaDataElements();
}
