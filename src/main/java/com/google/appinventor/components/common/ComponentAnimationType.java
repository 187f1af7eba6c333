/*
 * Lists the component animations as option values, each tied to the camelCase string stored for
 * it. A static map, built once at class load, gives the reverse lookup from that string back to
 * the constant.
 */
package com.google.appinventor.components.common;

import java.util.HashMap;
import java.util.Map;

public enum ComponentAnimationType implements OptionList<String> {
    FadeIn("fadeIn"), FadeOut("fadeOut"), ZoomIn("zoomIn"), ZoomOut("zoomOut"),
    SlideInLeft("slideInLeft"), SlideInRight("slideInRight"),
    SlideInUp("slideInUp"), SlideInDown("slideInDown"),
    SlideOutLeft("slideOutLeft"), SlideOutRight("slideOutRight"),
    SlideOutUp("slideOutUp"), SlideOutDown("slideOutDown"),
    Pulse("pulse"), Pop("pop"), Bounce("bounce"), Shake("shake"),
    Wobble("wobble"), Swing("swing"), RubberBand("rubberBand"),
    Rotate("rotate"), FlipHorizontal("flipHorizontal"), FlipVertical("flipVertical");

    private static final Map<String, ComponentAnimationType> LOOKUP = new HashMap<>();
    static {
        // Every string is distinct, so no entry overwrites another.
        for (ComponentAnimationType e : values()) LOOKUP.put(e.toUnderlyingValue(), e);
    }

    private final String value;

    private ComponentAnimationType(String value) {
        this.value = value;
    }

    @Override
    public String toUnderlyingValue() {
        return value;
    }

    /**
     * Lookup is exact and case-sensitive: "fadeIn" gives FadeIn, while "fadein" or an unknown name
     * gives null.
     */
    public static ComponentAnimationType fromUnderlyingValue(String value) {
        return LOOKUP.get(value);
    }
}
