package com.lanviza.config;

/**
 * Read-only recording and capture settings. OptionsImpl supplies defaults and setters.
 */
public interface Options {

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

  /** Events per upload batch (003's queue sent 64). */
  default int getEventBatchSize() {
    return 64;
  }
}
