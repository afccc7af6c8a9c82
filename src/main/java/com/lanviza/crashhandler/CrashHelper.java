package com.lanviza.crashhandler;

import com.lanviza.features.crash.CrashHandler;

/**
 * The older engine's name for {@link CrashHandler}: install(CrashDelegate), uninstall and
 * hasAppCrashed.
 */
public class CrashHelper extends CrashHandler {
}
