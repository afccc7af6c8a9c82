/*
 * Aliases three Strings constants as class names, so the reflection lookups in the capture code
 * share one spelling with Strings.
 */
package com.lanviza.util.constants;

import com.lanviza.utils.Strings;

/**
 * Names of the third-party classes the capture code looks up by reflection.
 */
public final class ClassNames {

    public static final String UNITY_PLAYER_CLASS = Strings.UNITY_PLAYER_VIEW;
    public static final String FLUTTER_PLUGIN_CLASS = Strings.LANVIZA_FLUTTER_PLUGIN;
    public static final String MASKED_SURFACE_CLASS = Strings.CORONA_SURFACE_VIEW;

    private ClassNames() {
    }
}
