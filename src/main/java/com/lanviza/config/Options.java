package com.lanviza.config;

import com.lanviza.utils.Strings;

import java.util.Set;

/**
 * Read-only recording and capture settings. OptionsImpl supplies defaults and setters.
 */
public interface Options {

  // The engine's names. A name whose job a getter below already does reads that getter. The
  // others with a body here have no option token: they keep a fixed behaviour.

  default boolean isShakeFeedbackEnabled() {
    return isShakeForFeedbackEnabled();
  }

  default boolean recordsInBackground() {
    return isRecordOnBackgroundEnabled();
  }

  /** Scrolls are user interactions, as swipes are. */
  default boolean isScrollEventsEnabled() {
    return isUserInteractionsEnabled();
  }

  /** The JPEG quality of screenshots, set by the video quality option. */
  default int getVideoQuality() {
    return getJpegQuality();
  }

  /** The command line the logcat reader runs. */
  default String getLogcatArguments() {
    return Strings.LOGCAT_CMDLINE_TIME;
  }

  /** Touches are always tracked: the touch hook is always installed. */
  default boolean isTouchTrackingEnabled() {
    return true;
  }

  /** Password text is always masked. */
  default boolean isMaskingEnabled() {
    return true;
  }

  /** WebViews are always drawn into screenshots. */
  default boolean isWebViewCaptureEnabled() {
    return true;
  }

  /** The keyboard's area is marked in screenshots. */
  boolean isKeyboardCaptureEnabled();

  /** The blinking recording dot shows on the app's screens; a tap opens the feedback form. */
  boolean showsRecordingIndicator();

  /** The main thread's responsiveness is read every second. */
  boolean isAdditionalSensorEnabled();

  /** Network events carry their headers and bodies. */
  boolean isNetworkContentEnabled();

  /** CSS selectors of WebView elements to mask. */
  Set<String> getMaskedRegions();

  /** Milliseconds to wait before drawing a capture. */
  default long getCaptureDelay() {
    return 0L;
  }

  boolean isLogcatEnabled();

  boolean isCpuEnabled();

  boolean isGpsEnabled();

  boolean isWifiEnabled();

  boolean isBatteryEnabled();

  boolean isNetworkEnabled();

  boolean isMemoryEnabled();

  boolean isMicrophoneEnabled();

  boolean isRecordAudioEnabled();

  boolean isPhoneSignalEnabled();

  boolean isVideoEnabled();

  boolean isVideoOnlyWifiEnabled();

  boolean isDataOnlyWifiEnabled();

  boolean isShakeForFeedbackEnabled();

  boolean isFrontCameraVideoEnabled();

  boolean isHideUserInputEnabled();

  boolean isRecordOnBackgroundEnabled();

  boolean isAnonymousEnabled();

  boolean isUserInteractionsEnabled();

  boolean isTesterEmailVerifyNeeded();

  int getJpegQuality();

  float getVideoScaling();

  long getScreenshotInterval();

  /**
   * OptionsImpl defaults this to 15 * 60 * 1000 = 900000, which is 15 minutes if read as
   * milliseconds.
   */
  long getSessionLengthCap();

  boolean isAnrEnabled();

  boolean isInvalidateOnScreenshotEnabled();

  boolean isInvalidateNativescriptEnabled();

  boolean isInvalidateAppBarEnabled();

  int getMaxShakesAllowed();

  boolean isRecordingViewTree();

  boolean isRecordingTextOnScreen();

  boolean isFeedbackFooterDisabled();

  boolean isIgnoringAutoUpdate();

  /** The session length cap under the engine's name: ms, -1 for none. */
  default long getMaxSessionLength() {
    return getSessionLengthCap();
  }

  default boolean isWifiOnly() {
    return isDataOnlyWifiEnabled();
  }

  /** Events per upload batch. */
  default int getEventBatchSize() {
    return 64;
  }
}
