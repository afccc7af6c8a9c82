/*
 * Builds a crash report path from the files dir, a fixed prefix and the token; for example, token
 * abc gives filesDir/<prefix>.abc.
 */
package com.lanviza.utils.common;

import com.lanviza.utils.Strings;

/**
 * Where crash reports are kept until the service has them: in the files dir, named by the
 * session that crashed ("anonymous" before a session has a token).
 */
public class CrashPaths {

    public static String getCrashPath(String filesDir, String token) {
        return filesDir + "/" + Strings.STACKTRACE_FILENAME_PREFIX + "." + (token == null ? "anonymous" : token);
    }
}
