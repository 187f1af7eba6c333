/*
 * Maps each animation easing choice to the lowercase string stored for it, and back again. The
 * reverse lookup goes through a map that is filled once when the enum loads.
 */
package com.google.appinventor.components.common;

import java.util.HashMap;
import java.util.Map;

public enum ComponentAnimationEasing implements OptionList<String> {
    Standard("standard"), Linear("linear"), Accelerate("accelerate"),
    Decelerate("decelerate"), Overshoot("overshoot"), Bounce("bounce");

    private static final Map<String, ComponentAnimationEasing> LOOKUP = new HashMap<>();
    static {
        for (ComponentAnimationEasing e : values()) LOOKUP.put(e.toUnderlyingValue(), e);
    }
    private final String value;
    private ComponentAnimationEasing(String v) { this.value = v; }
    @Override public String toUnderlyingValue() { return value; }
    /**
     * Returns null for any string not in the table, including null and input cased differently,
     * such as "Linear".
     */
    public static ComponentAnimationEasing fromUnderlyingValue(String s) { return LOOKUP.get(s); }
}
