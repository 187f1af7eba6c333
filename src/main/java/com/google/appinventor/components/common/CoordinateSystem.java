/*
 * Maps the two coordinate system choices to their display labels, which serve as the underlying
 * values. Converting back accepts either the label or the short code.
 */
package com.google.appinventor.components.common;

import java.util.HashMap;
import java.util.Map;

public enum CoordinateSystem implements OptionList<String> {
    WGS84("GPS坐标(WGS84)"), GCJ02("高德坐标(GCJ02)");
    private static final Map<String, CoordinateSystem> LOOKUP = new HashMap<>();
    static {
        for (CoordinateSystem e : values()) LOOKUP.put(e.toUnderlyingValue(), e);
        // These extra keys let fromUnderlyingValue("WGS84") resolve as well, though
        // toUnderlyingValue still returns the label.
        LOOKUP.put("WGS84", WGS84);
        LOOKUP.put("GCJ02", GCJ02);
    }
    private final String value;
    private CoordinateSystem(String v) { this.value = v; }
    @Override public String toUnderlyingValue() { return value; }
    public static CoordinateSystem fromUnderlyingValue(String s) { return LOOKUP.get(s); }
}
