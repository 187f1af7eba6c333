/*
 * Maps each splash screen animation choice to its stored string and back, through a lookup map
 * built once at class load.
 */
package com.google.appinventor.components.common;

import java.util.HashMap;
import java.util.Map;

public enum SplashScreenAnimation implements OptionList<String> {
    Default("default"), Fade("fade"), Zoom("zoom"), SlideUp("slideUp");

    private static final Map<String, SplashScreenAnimation> LOOKUP = new HashMap<>();
    static {
        for (SplashScreenAnimation e : values()) LOOKUP.put(e.toUnderlyingValue(), e);
    }

    private final String value;

    private SplashScreenAnimation(String value) { this.value = value; }

    @Override
    public String toUnderlyingValue() { return value; }

    /**
     * Returns null for an unknown or null string, so callers must handle a missing choice.
     */
    public static SplashScreenAnimation fromUnderlyingValue(String value) { return LOOKUP.get(value); }
}
