/*
 * Probes a fixed list of class names with Class.forName and returns, in list order, those that
 * load.
 */
package com.lanviza.modules.sensors;

import com.lanviza.utils.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the app frameworks the SDK knows by their classes in the app; the start request lists the
 * class names found.
 */
public class FrameworkSensor {

    private static final String[] FRAMEWORK_CLASSES = {
            Strings.UNITY_PLAYER_VIEW,
            Strings.LANVIZA_FLUTTER_PLUGIN,
            Strings.AIR_WINDOW_SURFACE_VIEW,
            Strings.CORONA_SURFACE_VIEW,
    };

    public Iterable<String> getFrameworks() {
        List<String> found = new ArrayList<String>();
        for (String className : FRAMEWORK_CLASSES) {
            try {
                // Loading and initialising the class is the only test. Any Throwable, not just
                // ClassNotFoundException, marks the framework as absent.
                Class.forName(className);
                found.add(className);
            } catch (Throwable notPresent) {
                // framework not in this app
            }
        }
        return found;
    }
}
