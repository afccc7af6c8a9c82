/*
 * Turns a raw native crash dump into a crash report and passes it to a delegate object. The dump
 * is text with header lines such as "pid:", "signal " and "fault addr", a register block and a
 * "backtrace:" section. loadNativeLibrary must succeed before the native initialize, deinitialize
 * or crashIntentionally methods can be called. initializeCrashHandler stores the delegate in a
 * static field and starts the native handler. reportNativeCrash normalizes the dump with
 * fixNativeBacktrace, formats it with universalize (which pulls each field out through the find*
 * parsers) and calls the delegate's didCrash(String, String) by reflection; findVersion also reads
 * the static delegate, and deinitializeCrashHandler clears it.
 */
package com.lanviza.modules.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Every member is static, so the delegate and the loaded flag are shared across the whole process
 * and are read and written without locking.
 */
public class NativeCrashHandler {

    /*
     * Initialization results returned by the native library.
     */
    public static final int OK = 0;
    public static final int ALREADY_INITIALIZED = 1;
    public static final int ERROR_DURING_SIGNAL_HANDLER = 2;

    /**
     * Tag for every Log call in this class; it is not final, so assigning a new value changes the
     * tag of later messages.
     */
    public static String TAG = "TESTFAIRYSDK";

    /*
     * Receives reported crashes through its didCrash method.
     */
    public static Object delegate;

    /*
     * Used to track if the lib is already loaded.
     */
    public static boolean loaded = false;

    /*
     * Loads the native library requireded for native crash handler.
     */
    public static void loadNativeLibrary() {
        // The flag is set only after System.loadLibrary returns, so a load that throws leaves it
        // false and a later call tries again.
        if (loaded) {
            return;
        }
        Log.d(TAG, "Loading native lib");
        // System.loadLibrary maps the name to the platform file name, here liblanviza-lib.so, and
        // searches the app's library path.
        System.loadLibrary("lanviza-lib");
        Log.d(TAG, "Loaded native lib");
        loaded = true;
    }


    /**
     * Prints the log according to the given `result`.
     */
    public static void logInitializationResult(int result) {
        // Codes other than the three constants match none of the checks and produce no log line.
        if (result == OK) {
            Log.i(TAG, "Native crash handler initialized.");
            return;
        }

        if (result == ALREADY_INITIALIZED) {
            Log.w(TAG, "Native crash handler can't be initialized twice.");
            return;
        }

        if (result == ERROR_DURING_SIGNAL_HANDLER) {
            Log.e(TAG, "Native crash handler couldn't be initialized due to invalid signal handler.");
            return;
        }
    }

    /**
     * This is used by native library when a crash is discovered.
     * It gets a raw backtrace and process info, and universalizes them for LanviZa UI.
     */
    public static void reportNativeCrash(String processInfo, String rawBacktrace) {

        // The report is built outside the try block, so an exception thrown while formatting is
        // not caught here and the delegate is never called.
        String universalizedBacktrace = universalize(fixNativeBacktrace(rawBacktrace), processInfo);

        Log.v(TAG, "Crash occurred in native code: " + processInfo + "\n" + universalizedBacktrace);

        try {
            // getDeclaredMethod finds only methods declared on the delegate's own class, not
            // inherited ones. A missing method, a null delegate or an exception inside didCrash
            // all land in the catch below and are only logged.
            delegate
                    .getClass()
                    .getDeclaredMethod("didCrash", String.class, String.class)
                    .invoke(delegate, processInfo, universalizedBacktrace);
        } catch (Throwable throwable) {
            Log.v(TAG, "Throwable during reportNativeCrash", throwable);
        }
    }

    /**
     * Initializes native crash handler.
     */
    public static int initializeCrashHandler(Object delegate, String serviceUrl) {
        Log.v(TAG, "Native crash handler was initialized with delegate: " + delegate);
        // The delegate is stored before the native initialize runs, so reportNativeCrash and
        // findVersion can read it as soon as the handler is set up; the returned code can be
        // passed to logInitializationResult.
        NativeCrashHandler.delegate = delegate;
        return initialize(serviceUrl);
    }

    /**
     * Deinitializes native crash handler.
     */
    public static void deinitializeCrashHandler() {
        Log.v(TAG, "Native crash handler was deinitialized.");
        // Clearing the delegate first means any later report ends in reportNativeCrash's catch
        // block and findVersion returns "?"; the boolean from deinitialize is discarded.
        delegate = null;
        deinitialize();
    }

    /**
     * Crashes intentionally.
     */
    public static native void crashIntentionally();

    /**
     * Initializes native crash handler.
     */
    public static native int initialize(String serviceUrl);

    /**
     * Deinitializes native crash handler.
     */
    public static native boolean deinitialize();

    /**
     * Rebuilds the backtrace line by line: lines up to and including the
     * `backtrace:` line are copied first, the lines after it are collected
     * and appended at the end.
     */
    public static String fixNativeBacktrace(String backtrace) {

        StringBuilder fixedBacktrace = new StringBuilder();
        List<String> backtraceLines = new LinkedList<String>();

        boolean appendToBacktrace = false;
        // split drops trailing empty strings, so blank lines at the end of the dump disappear, and
        // every kept line ends with exactly one '\n'.
        for (String line : backtrace.split("\n")) {
            // Only the first marker switches collection on; a later line ending in "backtrace:" is
            // written at once, ahead of lines still held back. Example: A, "backtrace:", B, "x
            // backtrace:", C becomes A, "backtrace:", "x backtrace:", B, C. With a single marker
            // the order is unchanged.
            if (line.endsWith("backtrace:")) {
                appendToBacktrace = true;
                fixedBacktrace.append(line).append('\n');
                continue;
            }
            if (appendToBacktrace) {
                backtraceLines.add(line);
            } else {
                fixedBacktrace.append(line).append('\n');
            }
        }

        // The size is captured once because remove(0) shrinks the list on every pass; taking the
        // head each time keeps the held-back lines in order.
        for (int i = 0, l = backtraceLines.size(); i < l; i++) {
            fixedBacktrace.append(backtraceLines.remove(0)).append('\n');
        }

        return fixedBacktrace.toString();
    }

    /**
     * Takes an unsymbolicated native backtrace and returns a crash report text
     * with a header, the crashed thread, the register state, the binary images
     * and the full original trace.
     */
    public static String universalize(String rawBacktrace, String processInfo) {

        StringBuilder sb = new StringBuilder();

        // The same random UUID goes into the Incident Identifier and the CrashReporter Key, so
        // both differ on every call, even for identical input.
        String reportId = UUID.randomUUID().toString();
        String nowAsISO = getNowAsISO();
        // Each find* call scans the whole text again; the fingerprint, revision and ABI parsers
        // return "<unknown>" when their marker is absent.
        String fingerPrint = findFingerPrint(rawBacktrace);
        String revision = findRevision(rawBacktrace);
        String abi = findABI(rawBacktrace);
        ProcessInfo procInfo = findProcessInfo(rawBacktrace);
        SignalInfo signalInfo = findSignalInfo(rawBacktrace);
        String registers = findRegisters(rawBacktrace);
        String betterBacktrace = findBacktrace(rawBacktrace);
        String appVersion = findVersion();
        // Gives the release string followed directly by the API level in parentheses, with no
        // space between them.
        String androidVersion = "Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        String vendorOSVersion = System.getProperty("os.version");

        // The ABI is upper-cased with Locale.ENGLISH so the result does not depend on the device
        // locale. The Parent Process, Report Version and Crashed Thread values are fixed text and
        // do not come from the dump.
        sb.append("Incident Identifier: ").append(fingerPrint).append("-").append(revision).append("-").append(reportId).append('\n')
                .append("CrashReporter Key:   ").append(reportId).append('\n')
                .append("Hardware Model:      ").append("Android ").append(getDeviceName()).append('\n')
                .append("Process:         ").append(procInfo.processName).append("[").append(procInfo.pid).append("]").append('\n')
                .append("Identifier:      ").append(procInfo.identifier).append('\n')
                .append("Version:         ").append(appVersion).append('\n')
                .append("Code Type:       ").append(abi.toUpperCase(Locale.ENGLISH)).append('\n')
                .append("Parent Process:  ??? [1]").append('\n')
                .append("\n")
                .append("Date/Time:       ").append(nowAsISO).append('\n')
                .append("OS Version:      ").append(androidVersion).append(" - Vendor OS: ").append(vendorOSVersion).append('\n')
                .append("Report Version:  ?").append('\n')
                .append("\n")
                .append("Exception Type:  ").append(signalInfo.signal).append('\n')
                .append("Exception Codes: ").append(signalInfo.code).append('\n')
                .append("Crashed Thread:  ?").append('\n')
                .append("\n")
                .append("Thread ? Crashed:").append('\n');

        /*
         * Below we print an unsymbolicated thread.
         * That looks like:
         * 1   libsignal-handler.so            0x00000d59 sigaction + 57
         */
        Map<String, String> libBuildIDs = new HashMap<String, String>();
        // These maps are keyed by the token at index 4 of each frame line. The starting map holds
        // the lowest pc seen for that key and the ending map the highest, both stored as
        // "0x"-prefixed strings.
        Map<String, String> libStartingAddresses = new HashMap<String, String>();
        Map<String, String> libEndingAddresses = new HashMap<String, String>();
        Map<String, String> libNames = new HashMap<String, String>();

        int lineIndex = 0;
        // betterBacktrace holds only the lines after the "backtrace:" marker. lineIndex counts
        // every line, including lines that fail to parse, so frame numbers stay contiguous.
        for (String line : betterBacktrace.split("\n")) {
            try {
                // Splitting on a single space turns runs of spaces into empty tokens, which shifts
                // the indices. The code expects the hex pc at index 2 and the library key at index
                // 4. A line that does not fit (too few tokens or a non-hex pc) throws and is
                // printed as "N ?" by the catch below.
                String[] parts = line.trim().split(" ");

                // check if BuildID is there
                if (parts[parts.length - 1].length() == 40) {
                    // A last token of exactly 40 characters is taken as a build ID. It is recorded
                    // before the pc is parsed, so a library can end up with a build ID but no
                    // addresses.
                    libBuildIDs.put(parts[4], parts[parts.length - 1]);
                }

                String absolutePathToLib = parts[4];
                String[] pathComponents = absolutePathToLib.split("/");
                // A 16-digit pc above 7fffffffffffffff does not fit in a signed long, so
                // Long.valueOf throws and the frame prints as "?".
                long longInstructionAddress = Long.valueOf(parts[2], 16);

                String startingAddress = libStartingAddresses.get(parts[4]);
                // substring(2) strips the stored "0x" before the numeric comparison. Example: pcs
                // 3000 and then 1000 leave the start at 0x1000 and the end at 0x3000.
                if (startingAddress == null || Long.valueOf(startingAddress.substring(2), 16) >= longInstructionAddress)
                    libStartingAddresses.put(parts[4], "0x" + parts[2]);

                String endingAddress = libEndingAddresses.get(parts[4]);
                if (endingAddress == null || Long.valueOf(endingAddress.substring(2), 16) <= longInstructionAddress)
                    libEndingAddresses.put(parts[4], "0x" + parts[2]);

                libNames.put(parts[4], pathComponents[pathComponents.length - 1]);

                sb.append(lineIndex).append("\t").append(pathComponents[pathComponents.length - 1]);
                // quick fix to place the next tab in the proper position
                for (int i = 0; i < 5 - (pathComponents[pathComponents.length - 1].length() / 8); i++) {
                    // Padding is 5 minus the name length integer-divided by 8. "libc.so" (7 chars)
                    // gets 5 tabs, a 16-character name gets 3, and names of 40 or more characters
                    // get none.
                    sb.append("\t");
                }

                sb.append("0x" + parts[2]).append("\t");

                // append remaining parts
                for(int i = 5; i < parts.length-1; i++) {
                    // Copies tokens from index 5 up to, but not including, the last one, so this
                    // loop never prints the final token, whether or not it is a build ID.
                    sb.append(parts[i] + " ");
                }
                sb.append("(in " + pathComponents[pathComponents.length - 1] + ")\n");
            } catch (Throwable ignored) {
                sb.append(lineIndex).append("   ").append("?").append("\n");
            }
            lineIndex++;
        }


        /*
         * Thread crashed with:
         */
        sb.append("\n").append("Thread ? crashed with ").append(abi.toUpperCase(Locale.ENGLISH)).append(" Thread State:").append('\n')
                .append(registers)
                .append("\n\n");


        /*
         * Binary Images:
         * Prints the extracted library info.
         */
        sb.append("Binary Images:").append('\n');
        // Only libraries with a recorded build ID are listed, in HashMap iteration order, which is
        // unspecified.
        for (String lib : libBuildIDs.keySet()) {

            String startingAddress = libStartingAddresses.get(lib);
            String endingAddress = libEndingAddresses.get(lib);
            String libName = libNames.get(lib);
            String buildIdStr = "<" + libBuildIDs.get(lib) + ">";

            if (startingAddress == null) {
                if (endingAddress != null) {
                    startingAddress = endingAddress;
                } else {
                    // Reached for a build ID whose frames never gave a parsable pc; such a library
                    // gets no Binary Images line.
                    continue;
                }
            } else if (endingAddress == null) {
                endingAddress = startingAddress;
            } else {
                // swap
                String temp = startingAddress;
                // After the swap, endingAddress holds the lowest pc and startingAddress the
                // highest. The append below prints endingAddress first, so pcs 0x1000 and 0x3000
                // print as "0x1000 - 0x3000".
                startingAddress = endingAddress;
                endingAddress = temp;
            }

            // Each line holds the range, short name, the ABI as parsed (not upper-cased), the
            // build ID in angle brackets and the full key.
            sb.append(endingAddress).append(" - ").append(startingAddress).append(' ')
                    .append(libName).append(' ')
                    .append(abi).append(' ')
                    .append(buildIdStr).append(' ')
                    .append(lib).append('\n');
        }

        // append full trace
        sb.append("\n\n\n");
        for (String line : rawBacktrace.split("\n")) {
            // Sometimes, the final backtrace has a lines with the "legacy build ID" at the end like:
            // #00  pc 0009fa9c  *[vdso](__kernel_rt_sigreturn+0)          005dfbeeca7e32326de8a77198ac78501c566cec
            // Remove it.
            if(line.contains("signal")) {
                // Every line containing "signal" anywhere is followed by an "Abort message:" line
                // carrying processInfo, and continue skips build ID stripping for that line.
                sb.append(line).append('\n').append("Abort message: ").append(processInfo).append('\n');
                continue;
            }

            if (line.trim().startsWith("#")) {
                String[] pieces = line.split(" ");
                String legacyBuildID = pieces[pieces.length - 1];
                if (legacyBuildID.length() == 40) {
                    try {
                        // A 40-digit hex value does not fit in a long, so it is checked as five
                        // 8-digit chunks, each of which fits. Any non-hex chunk throws
                        // NumberFormatException and the line is kept as is. On success, replace
                        // removes every occurrence of the token but leaves the spaces before it.
                        Long.valueOf(legacyBuildID.substring(0, 8), 16);
                        Long.valueOf(legacyBuildID.substring(8, 16), 16);
                        Long.valueOf(legacyBuildID.substring(16, 24), 16);
                        Long.valueOf(legacyBuildID.substring(24, 32), 16);
                        Long.valueOf(legacyBuildID.substring(32, 40), 16);
                        // If we made it this far, we have a legacy build ID
                        // Try to remove it.
                        line = line.replace(legacyBuildID, "");
                    } catch (NumberFormatException e) {
                        // nope, it's not
                    }
                }
            }

            sb.append(line).append('\n');
        }

        return sb.toString();
    }

    public static String getNowAsISO() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minutes are the finest unit and seconds are dropped; a new formatter is built on each
        // call.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    public static String findVersion() {
        String version = "?";
        try {
            // Reads a field named "context" declared directly on the delegate's class. A null
            // delegate, a missing field or a value that is not a Context throws, and the result
            // stays "?".
            Field field = delegate.getClass().getDeclaredField("context");
            // grant access to the delegate's context field
            boolean isAccessible = field.isAccessible();
            field.setAccessible(true);

            Context context = (Context) field.get(delegate);
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // From API 28 the long version code is used, since versionCode is deprecated there.
            // Either way the result looks like "1.4.2 (42)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = packageInfo.versionName + " (" + packageInfo.getLongVersionCode() + ")";
            } else {
                version = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            }
            // Restore previous state
            field.setAccessible(isAccessible);
        } catch (Throwable ignore) { }
        return version;
    }

    public static String findLineContaining(String text, String needle, String defaultValue) {
        // Returns the first matching line with every single quote removed; the default is returned
        // unchanged.
        for (String line : text.split("\n")) {
            if (line.contains(needle)) {
                return line.replace("'", "");
            }
        }
        return defaultValue;
    }

    public static String findFingerPrint(String backtrace) {
        final String fallback = "Build fingerprint: <unknown>";
        String line = findLineContaining(backtrace, "Build fingerprint:", fallback);
        // The fallback contains the marker, so a missing line yields "<unknown>". "Build
        // fingerprint: 'x/y:z'" yields "x/y:z". If the found line ends right at the marker, split
        // drops the empty tail and index 1 throws.
        return line.split("Build fingerprint:")[1].trim();
    }

    public static String findRevision(String backtrace) {
        final String fallback = "Revision: <unknown>";
        String line = findLineContaining(backtrace, "Revision:", fallback);
        return line.split("Revision:")[1].trim();
    }

    public static String findABI(String backtrace) {
        final String fallback = "ABI: <unknown>";
        String line = findLineContaining(backtrace, "ABI:", fallback);
        // The raw value, such as "arm64", appears upper-cased in the header and unchanged in
        // Binary Images.
        return line.split("ABI:")[1].trim();
    }

    /**
     * Immutable holder for the pid, process name and identifier text parsed by findProcessInfo.
     */
    public static final class ProcessInfo {
        public final String pid;
        public final String processName;
        public final String identifier;

        public ProcessInfo(String pid, String tid, String processName, String identifier) {
            this.pid = pid;
            this.processName = processName;
            this.identifier = identifier;
        }
    }

    public static ProcessInfo findProcessInfo(String backtrace) {
        String pid = "<unknown>";
        String tid = "<unknown>";
        String processName = "<unknown>";
        String identifier = "<unknown>";
        String fallback = "pid: <unknown>, tid: <unknown>, name: <unknown   >>> <unknown> <<<";
        try {
            // Each field is found and parsed separately, so one malformed line leaves only that
            // field "<unknown>". Example: "pid: 1234, tid: 1240, name: worker  >>> app.process
            // <<<" gives pid "1234", tid "1240", name "worker" and identifier "app.process".
            String pidLine = findLineContaining(backtrace, "pid:", fallback);
            String tidLine = findLineContaining(backtrace, "tid:", fallback);
            String nameLine = findLineContaining(backtrace, "name:", fallback);
            String identifierLine = findLineContaining(backtrace, " >>> ", fallback);
            try {
                pid = pidLine.split("pid: ")[1].split(",")[0].trim();
            } catch (NullPointerException | IndexOutOfBoundsException ignore) {
            }
            try {
                tid = tidLine.split("tid: ")[1].split(",")[0].trim();
            } catch (NullPointerException | IndexOutOfBoundsException ignore) {
            }
            try {
                processName = nameLine.split("name: ")[1].split(" >>> ")[0].trim();
            } catch (NullPointerException | IndexOutOfBoundsException ignore) {
            }
            try {
                identifier = identifierLine.split(">>> ")[1].split(" <<<")[0].trim();
            } catch (NullPointerException | IndexOutOfBoundsException ignore) {
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            // Returning from finally discards any Throwable raised above, so the caller always
            // receives an object.
            return new ProcessInfo(pid, tid, processName, identifier);
        }
    }

    /**
     * Immutable holder for the signal name and code name parsed by findSignalInfo.
     */
    public static final class SignalInfo {
        public final String signal;
        public final String code;

        public SignalInfo(String signal, String code, String address) {
            this.signal = signal;
            this.code = code;
        }
    }

    public static SignalInfo findSignalInfo(String backtrace) {
        String signal = "<unknown>";
        String codeString = "<unknown>";
        String address = "<unknown>";
        String fallback = "signal <unknown> (<unknown>), code <unknown> (<unknown>), fault addr <unknown>";
        try {
            // Each marker is looked up on its own; signal and code usually come from the same
            // line, but each is simply the first line containing its marker.
            String signalLine = findLineContaining(backtrace, "signal ", fallback);
            String codeLine = findLineContaining(backtrace, "code ", fallback);
            String addressLine = findLineContaining(backtrace, "fault addr ", fallback);
            try {
                // "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0": the text after
                // "signal " splits on spaces to give "(SIGSEGV)," at index 1, and stripping "("
                // and ")," leaves "SIGSEGV". The code field gives "SEGV_MAPERR" the same way.
                signal = signalLine.split("signal ")[1].split(" ")[1].replace("(", "").replace("),", "").trim();
            } catch (NullPointerException | IndexOutOfBoundsException ignore) {
            }
            try {
                codeString = codeLine.split("code ")[1].split(" ")[1].replace("(", "").replace("),", "").trim();
            } catch (NullPointerException | IndexOutOfBoundsException ignore) {
            }
            try {
                address = addressLine.split("fault addr ")[1].trim();
            } catch (NullPointerException | IndexOutOfBoundsException ignore) {
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            return new SignalInfo(signal, codeString, address);
        }
    }

    /**
     * Returns the register block between the "fault addr" line and the "backtrace:" marker, with
     * register names followed by a colon and hex values prefixed with 0x.
     */
    public static String findRegisters(String backtrace) {
        int startingLineNumber = 0;
        int endingLineNumber = 0;

        String[] lines = backtrace.split("\n");
        for (String line : lines) {
            if (line.contains("fault addr")) {
                startingLineNumber++;
                break;
            }
            // startingLineNumber ends as the index just after the first "fault addr" line. Without
            // such a line it equals the line count, and nothing is emitted.
            startingLineNumber++;
        }

        for (String line : lines) {
            if (line.contains("backtrace:")) {
                endingLineNumber--;
                break;
            }
            endingLineNumber++;
        }

        if (startingLineNumber > 0 && endingLineNumber > 0) {
            StringBuilder sb = new StringBuilder();

            for (int currentLine = startingLineNumber; currentLine < endingLineNumber; currentLine++) {
                // "    r0 00000000  r1 b6f2a3c4" becomes "    r0: 0x00000000  r1: 0xb6f2a3c4".
                // Tokens of 2 to 7 characters get a colon through "word " replacement; 8-character
                // tokens get the prefix.
                for (String word : lines[currentLine].split(" ")) {
                    // Words of 2 to 7 characters get a ':' after every occurrence; words of 8, 16,
                    // 32 or 64 characters get a "0x" prefix, once for all their occurrences.
                    if (word.length() < 8 && word.length() > 1 && word.charAt(0) != ' ') {
                        // A short word is a register name,
                        // just append ':' after the register
                        lines[currentLine] = lines[currentLine].replace(word + " ", word + ": ");
                    } else if ((word.length() == 8 || word.length() == 16 || word.length() == 32 || word.length() == 64)
                            && !lines[currentLine].contains("0x" + word)) {
                        // replace prefixes every occurrence at once, and the contains check stops
                        // a second "0x" when the same value shows up again on the line.
                        lines[currentLine] = lines[currentLine].replace(word, "0x" + word);
                    }

                }
                sb.append(lines[currentLine]).append("\n");
            }

            return sb.toString();
        }
        // Reached only when the marker is one of the first two lines. Other empty ranges return an
        // empty builder instead.
        return "";
    }

    /**
     * Returns the lines following the `backtrace:` line.
     */
    public static String findBacktrace(String backtrace) {
        StringBuilder backtraceBuilder = new StringBuilder();

        int nextLine = 0;

        for (String line : backtrace.split("\n")) {
            if (line.contains("backtrace:")) {
                nextLine++;
                break;
            }
            // nextLine ends one past the marker; a marker at index 10 means copying starts at 11.
            // Without a marker it equals the line count, and the loop below adds nothing.
            nextLine++;
        }

        if (nextLine > 0) {
            String[] lines = backtrace.split("\n");
            while (nextLine < lines.length) {
                backtraceBuilder.append(lines[nextLine]).append("\n");
                nextLine++;
            }

            return backtraceBuilder.toString();
        } else {
            return "";
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. Manufacturer "maker" with model "maker X1" gives
        // "Maker X1"; with model "Phone 2" it gives "Maker Phone 2".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String capitalize(String s) {
        // null and empty strings are returned as they are.
        if (TextUtils.isEmpty(s)) {
            return s;
        }

        // Uppercase the first letter of every whitespace-separated word
        char[] chars = s.toCharArray();
        // Starts true so the first letter is upper-cased. The flag is cleared only by a letter and
        // set again only by whitespace, so leading non-letters do not use it up: "3d view" becomes
        // "3D View".
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : chars) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase.append(c);
            }
        }
        return phrase.toString();
    }
}
