/*
 * Holds the string constants the program shares: remote method names, intent, bundle and
 * preference keys, messages, class names, option names, thread names and file-name prefixes. Most
 * values are stored letter-shifted and run through decrypt in static initializers, which execute
 * in textual order when the class initializes, so every such field already holds its readable form
 * when other code first reads it. The rest are plain literals, used exactly as written. clean is a
 * separate helper that cuts a string down to its first line.
 */
package com.lanviza.utils;

public class Strings {

    /**
     * Because this and every other decrypt-initialized field is set by a method call, none of them
     * is a compile-time constant. Other classes read the field at run time instead of inlining the
     * text, and their first read triggers initialization of this class.
     */
    private static final String EASTER_EGG = decrypt("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");


    /**
     * Keys and values from here on are written in shifted form. A new entry must also be written
     * shifted and passed through decrypt, or it will come out scrambled.
     */
    public static final String RESOLVED_INTENT_ACTIVITIES = decrypt("erfbyirqVagragNpgvivgvrf");
    public static final String INTENT_CATEGORY = decrypt("vagragPngrtbel");
    public static final String INTENT_EXTRA = decrypt("vagragRkgen");

    // REST
    public static final String REST_METHOD_ADD_EVENTS = decrypt("grfgsnvel.frffvba.nqqRiragf");
    /**
     * Method names for the remote calls. Each shares one dotted prefix, and only the suffix
     * differs per call, so adding a method means shifting the new suffix the same way.
     */
    public static final String REST_METHOD_ADD_SCREENSHOT = decrypt("grfgsnvel.frffvba.nqqFperrafubg");
    public static final String REST_METHOD_ADD_ENCRYPTED_SCREENSHOT = decrypt("grfgsnvel.frffvba.nqqRapelcgrqFperrafubg");
    public static final String REST_METHOD_ADD_BUILD_INFO = decrypt("grfgsnvel.frffvba.nqqOhvyqVasb");
    public static final String REST_METHOD_ADD_AUDIO_RECORDING = decrypt("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public static final String REST_METHOD_ADD_CRASHREPORT = decrypt("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public static final String REST_METHOD_ADD_USER_FEEDBACK = decrypt("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public static final String REST_METHOD_ADD_ANONYMOUS_USER_FEEDBACK = decrypt("grfgsnvel.frffvba.nqqNabalzbhfHfreSrrqonpx");
    public static final String REST_METHOD_SESSION_START = decrypt("grfgsnvel.frffvba.fgnegFrffvba");
    public static final String REST_METHOD_SESSION_RESUME = decrypt("grfgsnvel.frffvba.erfhzrFrffvba");
    public static final String REST_METHOD_SET_USER_DATA = decrypt("grfgsnvel.frffvba.frgHfreQngn");
    public static final String REST_METHOD_ADD_ANONYMOUS_CRASH = decrypt("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
    public static final String REST_METHOD_CLOSE_PREVIOUS_SESSION = decrypt("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");
    public static final String REST_METHOD_ATTACH_FILE = decrypt("grfgsnvel.frffvba.nggnpuSvyr");
    public static final String REST_METHOD_GET_DISTRIBUTION_STATUS = decrypt("grfgsnvel.frffvba.trgQvfgevohgvbaFgnghf");

    // LOGCAT
    public static final String LOGCAT_CMDLINE_USEC = decrypt("/flfgrz/ova/ybtpng -i hfrp");
    /**
     * Command lines passed to a shell as whole strings. Spaces, slashes and hyphens are not
     * letters, so decrypt leaves them untouched and only the words are restored.
     */
    public static final String LOGCAT_CMDLINE_TIME = decrypt("/flfgrz/ova/ybtpng -i gvzr");
    public static final String LOGCAT_HELP = decrypt("flfgrz/ova/ybtpng --uryc");

    /**
     * Title and message pairs for the expired-build and upgrade dialogs. The upgrade pair also
     * carries a single button label.
     */
    public static final String BUILD_EXPIRED_TITLE = decrypt("ABGVPR");
    public static final String BUILD_EXPIRED_MESSAGE = decrypt("Guvf ohvyq unf rkcverq.");

    public static final String BUILD_UPGRADE_REQUIRED_TITLE = decrypt("Hcqngr Erdhverq");
    public static final String BUILD_UPGRADE_REQUIRED_MESSAGE = decrypt("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");
    public static final String BUILD_UPGRADE_REQUIRED_BUTTON = decrypt("Rkvg");

    // Preference keys
    public static final String BUILD_EXPIRED_PREF = "com.lanviza.buildExpired";
    /**
     * The key on the line above and the email key below are plain literals, stored exactly as
     * written rather than passed through decrypt. Changing any key's spelling or its encoding
     * changes which stored value is found under it.
     */
    public static final String TERMS_APPROVED_PREF = decrypt("pbz.grfgsnvel.grezfNccebirq");
    public static final String FEEDBACK_REPORTER_EMAIL_PREF = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";

    // Log messages
    public static final String LOG_SHOWING_BUILD_EXPIRED_DIALOG = decrypt("Fubjvat ohvyq rkcverq qvnybt");
    /**
     * Log and error texts. Apostrophes and spaces pass through decrypt unchanged.
     */
    public static final String LOG_SHOWING_UPGRADE_REQUIRED_DIALOG = decrypt("Fubjvat hctnqr erdhverq qvnybt");
    public static final String ERROR_COULD_NOT_CALL_MAIN_ACTIVITY = decrypt("Pbhyqa'g pnyy znva npgvivgl");

    /**
     * Title and message for the shake prompt. The message's trailing question mark and the space
     * before it are kept as written.
     */
    public static final String SHAKE_DIALOG_TITLE = decrypt("Srrqonpx");
    public static final String SHAKE_DIALOG_MESSAGE = decrypt("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");

    // Intent properties
    public static final String INTENT_EXTRA_TIMESTAMP = decrypt("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    /**
     * Intent extra names, each a dotted path sharing one prefix. Senders and receivers must use
     * the same constant, because a single changed character makes the receiving side's lookup come
     * back empty.
     */
    public static final String INTENT_EXTRA_UTC_TIMESTAMP = decrypt("pbz.grfgsnvel.vagrag.rkgen.hgpgvzrfgnzc");
    public static final String INTENT_EXTRA_FEEDBACK_OPTIONS = decrypt("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");
    public static final String INTENT_EXTRA_DISABLE_FEEDBACK_FOOTER = decrypt("com.lanviza.intent.extra.disableFooter");
    public static final String INTENT_EXTRA_SESSION_TOKEN = decrypt("pbz.grfgsnvel.vagrag.rkgen.nggevohgrf");
    public static final String INTENT_EXTRA_ATTRIBUTES = decrypt("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
    public static final String INTENT_EXTRA_USER_ID = decrypt("pbz.grfgsnvel.vagrag.rkgen.hfreVq");
    public static final String INTENT_EXTRA_SERVER_ENDPOINT = decrypt("pbz.grfgsnvel.vagrag.rkgen.freireRaqcbvag");
    public static final String INTENT_EXTRA_SCREEN_NAME = decrypt("pbz.grfgsnvel.vagrag.rkgen.fperraAnzr");
    public static final String INTENT_EXTRA_SCREENSHOT_BITMAP = decrypt("pbz.grfgsnvel.vagrag.rkgen.fperrafubgOvgznc");
    public static final String INTENT_EXTRA_FEEDBACK_BUNDLE_ID = decrypt("pbz.grfgsnvel.vagrag.rkgen.srrqonpxOhaqyrVq");
    public static final String INTENT_EXTRA_REST_CLIENT = decrypt("pbz.grfgsnvel.vagrag.rkgen.erfgPyvrag");
    public static final String INTENT_EXTRA_APP_TOKEN = decrypt("pbz.grfgsnvel.vagrag.rkgen.nccGbxra");
    public static final String INTENT_EXTRA_BUNDLE_VERSION = decrypt("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.irefvba");
    public static final String INTENT_EXTRA_BUNDLE_SHORT_VERSION = decrypt("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.fubegIrefvba");
    public static final String INTENT_EXTRA_BUNDLE_DISPLAY_NAME = decrypt("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.qvfcynlAnzr");
    public static final String INTENT_EXTRA_BUNDLE_IDENTIFIER = decrypt("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.vqragvsvre");
    public static final String INTENT_EXTRA_TESTER_ID = decrypt("pbz.grfgsnvel.vagrag.rkgen.grfgreVq");
    public static final String INTENT_EXTRA_DEVICE_DATA = decrypt("pbz.grfgsnvel.vagrag.rkgen.qrivprQngn");
    public static final String INTENT_EXTRA_PLATFORM = decrypt("pbz.grfgsnvel.vagrag.rkgen.cyngsbez");
    public static final String INTENT_EXTRA_FILES_DIR_PATH = decrypt("pbz.grfgsnvel.vagrag.rkgen.svyrfQveCngu");

    // Strings
    public static final String SHOWING_PROVIDE_FEEDBACK_DIALOG = decrypt("Fubjvat Cebivqr-Srrqonpx qvnybt");
    /**
     * Status texts, followed by fully qualified class names of third-party views. Class names are
     * matched as whole strings, so the dots and case restored by decrypt must match the runtime
     * class exactly.
     */
    public static final String SHOWING_PROVIDE_FEEDBACK_ACTIVITY = decrypt("Fubjvat Cebivqr-Srrqonpx npgvivgl");
    public static final String FEEDBACK_SENT_SUCCESSFULLY = decrypt("Srrqonpx frag fhpprffshyyl");
    public static final String FEEDBACK_DELIVERY_FAILED = decrypt("Srrqonpx qryvirel snvyrq");
    public static final String FEEDBACK_CANCELLED = decrypt("Srrqonpx pnapryyrq");
    public static final String AIR_WINDOW_SURFACE_VIEW = decrypt("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public static final String CORONA_SURFACE_VIEW = decrypt("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
    public static final String ONLY_ONE_ACCOUNT_ON_DEVICE_SELECTING_AUTOMATICALLY = decrypt("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");
    public static final String CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT = decrypt("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");

    // Keys
    public static final String TOKEN = decrypt("gbxra");
    /**
     * Field names used as keys in structured data. Since decrypt maps each letter within its own
     * case, camel-case capitals come out in the same positions.
     */
    public static final String START_TIME = decrypt("fgnegGvzr");
    public static final String FRAMEWORKS = decrypt("senzrjbexf");
    public static final String DEVICE_DATA = decrypt("qrivprQngn");
    public static final String INSTALLER_PACKAGE_NAME = decrypt("vafgnyyreCnpxntrAnzr");
    public static final String WIFI = decrypt("jvsv");
    public static final String IDENTITY = decrypt("vqragvgl");
    public static final String DID_LAST_SESSION_CRASH = decrypt("qvqYnfgFrffvbaPenfu");
    public static final String TIME_SINCE_LAST_CRASH = decrypt("gvzrFvaprYnfgPenfu");
    public static final String METRICS = decrypt("zrgevpf");
    public static final String CERTIFICATE_SIGNATURE = decrypt("pregvsvpngrFvtangher");
    public static final String ENCRYPTED = decrypt("rapelcgrq");
    public static final String AGENT_VERSION = decrypt("ntragIrefvba");
    public static final String VERSION = decrypt("irefvba");

    /**
     * The second message ends with a colon and a space, so it is meant to have a name appended
     * directly after it.
     */
    public static final String BLACK_SCREENSHOT_IGNORING = decrypt("Oynpx fperrafubg, vtabevat..");
    public static final String SENDING_SCREENSHOT_FOR_ACTIVITY = decrypt("Fraqvat fperrafubg sbe npgvivgl: ");
    public static final String ACTIVITY_NAME = decrypt("npgvivglAnzr");

    public static final String FROM_ACTIVITY = decrypt("sebzNpgvivgl");
    public static final String INTENT_TYPE = decrypt("vagragGlcr");
    public static final String INTENT_ACTION = decrypt("vagragNpgvba");
    public static final String REQUEST_CODE = decrypt("erdhrfgPbqr");

    public static final String DATA_IMAGE_PNG_BASE64 = decrypt("qngn:vzntr/cat;onfr64,");

    public static final String SELECT_AN_ACCOUNT = decrypt("Jung vf lbhe r-znvy ?");
    public static final String ADD_AN_ACCOUNT = decrypt("Nqq na r-znvy");

    /**
     * Starts with a dot, which decrypt keeps. Only the letters after it are restored.
     */
    public static final String LANVIZA_CREDS_FILENAME = decrypt(".grfgsnvel.perqf");

    /**
     * Error messages; punctuation and commas are preserved through decrypt.
     */
    public static final String AN_ERROR_OCCURRED = decrypt("Na reebe bppheerq, cyrnfr gel ntnva yngre.");
    public static final String COULD_NOT_CONNECT_TO_SERVER = decrypt("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva.");

    public static final String EXCEPTION_WHILE_DRAWING_VIEW_TREE = decrypt("Rkprcgvba juvyr qenjvat ivrj gerr");
    public static final String EXCEPTION_WHILE_DRAWING_SINGLE_VIEW = decrypt("Rkprcgvba juvyr qenjvat fvatyr ivrj");
    public static final String EXCEPTION_WHILE_TAKING_SCREENSHOT = decrypt("Rkprcgvba juvyr gnxvat fperrafubg");

    /**
     * Plain, readable keys that need no decrypt.
     */
    public static final String TASK_NAME = "taskName";
    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String ICON = "icon";
    public static final String UTIME = "utime";
    public static final String STIME = "stime";
    public static final String THREADS = "threads";
    public static final String STATE = "state";

    /**
     * Names given to the program's worker threads, written as plain literals so they read the same
     * in thread dumps.
     */
    public static final String LANVIZA_RECORDER_THREAD_NAME = "lanviza-recorder";
    public static final String LANVIZA_SCREENSHOT_HANDLER_NAME = "lanviza-screenshot-handler";
    public static final String LANVIZA_BACKGROUND_TIMER_THREAD_NAME = "lanviza-background-timer";
    public static final String LANVIZA_EVENT_MANAGER_THREAD_NAME = "lanviza-event-manager";
    public static final String LANVIZA_BACKGROUND_UPLOADER_THREAD_NAME = "lanviza-background-uploader";

    // 3rd party
    public static final String COM_GOOGLE_ADS_AD_VIEW = decrypt("pbz.tbbtyr.nqf.NqIvrj");

    /**
     * Class names of third-party player views, matched as full dotted names after decrypt.
     */
    public static final String UNITY_PLAYER_VIEW = decrypt("pbz.havgl3q.cynlre.HavglCynlre");
    public static final String UNITY_CONCURRENT_LINKED_QUEUE_VIEW = decrypt("wnin.hgvy.pbapheerag.PbapheeragYvaxrqDhrhr");

    /**
     * A field name rather than a class name, so it is compared against declared field names, not
     * type names.
     */
    public static final String M_SURFACE_HOLDER = decrypt("zFhesnprUbyqre");

    public static final String LANVIZA_FLUTTER_PLUGIN = decrypt("pbz.grfgsnvel.syhggre.GrfgsnvelSyhggreCyhtva");

    public static final String CONVERTING_M_SURFACE_HOLDER_TO_OUR_OWN_CLASS_FOR_THE_FIRST_TIME = decrypt("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");

    /**
     * The trailing colon and space survive decrypt, since only letters shift, so a value can be
     * appended directly after this text.
     */
    public static final String AIR_WINDOW_SURFACE_VIEW_IS_NOW_PATCHED = decrypt("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public static final String COULD_NOT_ALLOCATE_SCREENSHOT_BITMAP_OUT_OF_MEMORY_ERROR = decrypt("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");

    /**
     * The first two are dotted keys and the last two bare names; each pair is restored by decrypt
     * separately.
     */
    public static final String LANVIZA_REDIRECT_URL_KEY = decrypt("grfgsnvel.erqverpg.hey");
    public static final String LANVIZA_REDIRECT_EXPIRATION_KEY = decrypt("grfgsnvel.erqverpg.rkcvengvba");
    public static final String LANVIZA_REDIRECT_URL = decrypt("ybpngvba");
    public static final String LANVIZA_REDIRECT_EXPIRATION = decrypt("rkcvengvba");

    /**
     * Plain field names and status literals for structured responses, used verbatim.
     */
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String UPGRADE_URL = "upgradeUrl";
    public static final String APP_NAME = "appName";
    public static final String NEW_VERSION = "newVersion";
    public static final String STATUS_CODE = "code";
    public static final String STATUS_FAIL = "fail";
    public static final String STATUS_OK = "ok";
    public static final String IS_UPGRADE_MANDATORY = "isUpgradeMandatory";


    // Options
    public static final String OPTION_CPU = "cpu";
    /**
     * Option names as plain literals. The iOS video entry already contains an equals sign, so it
     * holds a name and value together instead of a bare name.
     */
    public static final String OPTION_GPS = "gps";
    public static final String OPTION_WIFI = "wifi";
    public static final String OPTION_LOGCAT = "logcat";
    public static final String OPTION_SESSION_LENGTH = "session-length";
    public static final String OPTION_NETWORK = "network";
    public static final String OPTION_BATTERY = "battery";
    public static final String OPTION_MEMORY = "memory";
    public static final String OPTION_MICROPHONE = "mic";
    public static final String OPTION_RECORD_AUDIO = "record-audio";
    public static final String OPTION_ANONYMOUS = "anonymous";
    public static final String OPTION_PHONE_SIGNAL = "phone-signal";
    public static final String OPTION_SHAKE_FOR_FEEDBACK = "shake";
    public static final String OPTION_SCREENSHOT_INTERVAL = "screenshot-interval";
    public static final String OPTION_VIDEO_ENABLED = "video";
    public static final String OPTION_VIDEO_ENABLED_IOS = "video=wifi";
    public static final String OPTION_VIDEO_QUALITY = "video-quality";
    public static final String OPTION_VIDEO_ONLY_WIFI = "video-only-wifi";
    public static final String OPTION_DATA_ONLY_WIFI = "data-only-wifi";
    public static final String OPTION_VIDEO_FRONT_CAMERA = "video-front-camera";
    public static final String OPTION_HIDE_USER_INPUT = "hide-user-input";
    public static final String OPTION_RECORD_ON_BACKGROUND = "record-on-background";
    public static final String OPTION_VERIFY_EMAIL = "verify-email";
    public static final String OPTION_ANR = "anr";
    public static final String OPTION_USER_INTERACTIONS = "user-interactions";
    /**
     * Names with an x- prefix are ordinary literals like the rest. The prefix is just part of the
     * name matched.
     */
    public static final String OPTION_INVALIDATE_ON_SCREENSHOT = "x-invalidate-view-on-screenshot";
    public static final String OPTION_INVALIDATE_NATIVESCRIPT = "x-invalidate-nativescript";
    public static final String OPTION_INVALIDATE_APPBAR = "x-invalidate-appbar";
    public static final String OPTION_MAX_SHAKES_ALLOWED = "max-shakes-allowed";
    public static final String OPTION_RECORD_VIEW_TREE = "viewtree";
    public static final String OPTION_RECORD_TEXT_ON_SCREEN = "text-on-screen";
    public static final String OPTION_DISABLE_FEEDBACK_FOOTER = "disable-feedback-footer";
    public static final String OPTION_ENABLE_CRASH_REPORTER = "enableCrashReporter";
    public static final String OPTION_ENABLED_METRICS = "x-enabled-metrics";
    public static final String OPTION_DISABLED_METRICS = "x-disabled-metrics";
    public static final String OPTION_DISABLE_VIDEO_RECORDING = "disable-video-recording";
    public static final String OPTION_ENABLE_FEEDBACK_FORM = "enableFeedbackForm";
    public static final String OPTION_IGNORE_AUTO_UPDATE = "ignore-auto-update";
    public static final String OPTION_RECORDING_INDICATOR = "recording-indicator";
    public static final String OPTION_NETWORK_CONTENT = "network-content";
    public static final String OPTION_RESPONSIVENESS = "responsiveness";
    public static final String OPTION_KEYBOARD_CAPTURE = "keyboard-capture";
    /** name=value: the CSS selectors of WebView elements to mask, separated by '|' (a selector may hold a comma). */
    public static final String OPTION_MASKED_REGIONS = "masked-regions";

    /**
     * File-name prefixes; what follows each prefix is supplied by the code that builds the file
     * name.
     */
    public static final String STACKTRACE_FILENAME_PREFIX = "lanviza-stacktrace";
    public static final String LAST_SCREENSHOT_FILENAME_PREFIX = "lanviza-last-screenshot";
    public static final String LAST_SCREENSHOT_PARAMS_FILENAME_PREFIX = "lanviza-screenshot-params";
    public static final String LAST_VIEW_NODE_FILENAME_PREFIX = "lanviza-last-viewnode";
    public static final String FEEDBACK_FILENAME_PREFIX = "lanviza-feedback";
    public static final String EVENTS_FILENAME_PREFIX = "lanviza-events";


    /**
     * Shifts each ASCII letter by 13 places within its case; all other characters are kept.
     * @param encoded_string  A string to en/decrypt
     * @return the en/decrypted string
     */
    static String decrypt(String encoded_string) {
        // Capacity equals the input length because every input char yields exactly one output
        // char. A null argument fails here with a NullPointerException from length().
        final StringBuilder result = new StringBuilder(encoded_string.length());
        for (int i = 0; i < encoded_string.length(); i++) {
            char c = encoded_string.charAt(i);
            // Worked example: 'c' lies in a–m and becomes 'p', while 'p' lies in n–z and becomes
            // 'c'. Applying decrypt twice therefore returns the original text. Digits,
            // punctuation, spaces and non-ASCII letters fall through every branch unchanged.
            if ((c >= 'a') && (c <= 'm')) c += 13;
            else if ((c >= 'A') && (c <= 'M')) c += 13;
            else if ((c >= 'n') && (c <= 'z')) c -= 13;
            else if ((c >= 'N') && (c <= 'Z')) c -= 13;

            // Each char is appended whether or not it was shifted, which keeps the output the same
            // length as the input and in the same order.
            result.append(c);
        }
        return result.toString();
    }


    /**
     * Returns "(null)" for null, the string itself when it holds no line feed, and otherwise the
     * text before the first line feed. For example, "abc\ndef" gives "abc", "\nabc" gives "", and
     * "" is returned as is.
     */
    public static String clean(String string) {
        if (null == string) return "(null)";

        // Only '\n' is searched for, so with Windows line endings "a\r\nb" yields "a\r", with the
        // carriage return kept.
        int index = string.indexOf("\n");
        if (-1 == index) return string;
        return string.substring(0, index);
    }


}
