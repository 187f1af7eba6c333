/*
 * Maps the startup ad's scale modes to their stored strings and back, through a map filled once at
 * class load.
 */
package com.google.appinventor.components.common;

import java.util.HashMap;
import java.util.Map;

public enum StartupAdScaleMode implements OptionList<String> {
    Crop("crop"), Fit("fit"), Stretch("stretch");

    private static final Map<String, StartupAdScaleMode> LOOKUP = new HashMap<>();
    static {
        for (StartupAdScaleMode e : values()) LOOKUP.put(e.toUnderlyingValue(), e);
    }

    private final String value;

    private StartupAdScaleMode(String value) { this.value = value; }

    @Override
    public String toUnderlyingValue() { return value; }

    /**
     * Unknown or null input gives null rather than a default mode.
     */
    public static StartupAdScaleMode fromUnderlyingValue(String value) { return LOOKUP.get(value); }
}
