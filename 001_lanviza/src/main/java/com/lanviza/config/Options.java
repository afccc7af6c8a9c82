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
}
