/*
 * Holds the recording and capture settings behind the Options interface as plain fields. Each
 * getter returns its field and each setter overwrites it, so a value read back is the last one
 * set, or the field's initial value if no setter ran. Several Options defaults read these getters,
 * so one setter can drive two names: setJpegQuality also sets getVideoQuality, setSessionLengthCap
 * also sets getMaxSessionLength, and setDataOnlyWifiEnabled also sets isWifiOnly. Settings that
 * Options fixes in its own defaults, such as masking and touch tracking, have no field here.
 * toString prints 25 of the values for logging.
 */
package com.lanviza.config;

import java.util.Collections;
import java.util.Set;

/**
 * Mutable settings holder. Every feature flag starts false, so a fresh instance turns on no
 * capture feature until its setter is called. Setters store values exactly as given, with no range
 * or sign checks.
 */
public class OptionsImpl implements Options {

  /**
   * Default 80. getJpegQuality returns it, and so does the Options default getVideoQuality, which
   * gives the screenshot JPEG quality; nothing in this class holds it to 0..100.
   */
  private int jpegQuality = 80;
  /**
   * A scale factor of 1 leaves size unchanged.
   */
  private float videoScaling = 1.f;
  /**
   * The logcat command line is not stored here: it comes from the Options default
   * getLogcatArguments, which this class does not override.
   */
  private boolean logcatEnabled = false;
  private boolean memoryEnabled = false;
  private boolean videoEnabled = false;
  private boolean videoOnlyWifiEnabled = false;
  /**
   * Also returned by the Options default isWifiOnly. It is independent of videoOnlyWifiEnabled
   * above, so each of the two must be set on its own.
   */
  private boolean dataOnlyWifiEnabled = false;
  private boolean cpuEnabled = false;
  private boolean phoneSignalEnabled = false;
  private boolean gpsEnabled = false;
  private boolean wifiEnabled = false;
  private boolean microphoneEnabled = false;
  /**
   * Kept apart from microphoneEnabled: each has its own getter and setter, and setting one leaves
   * the other unchanged.
   */
  private boolean recordAudioEnabled = false;
  private boolean batteryEnabled = false;
  private boolean networkEnabled = false;
  /**
   * Also read through the Options default isShakeFeedbackEnabled. maxShakesAllowed below is stored
   * separately and does not change when this flag does.
   */
  private boolean shakeForFeedbackEnabled = false;
  private boolean frontCameraVideoEnabled = false;
  private boolean hideUserInputEnabled = false;
  private boolean invalidateOnScreenshotEnabled = false;
  private boolean invalidateNativescriptEnabled = false;
  private boolean invalidateAppBarEnabled = false;
  /**
   * Also returned by the Options default recordsInBackground.
   */
  private boolean recordOnBackgroundEnabled = false;
  private boolean anonymousEnabled = false;
  private boolean testerEmailVerifyNeeded = false;
  private boolean anrEnabled = false;
  /**
   * Also returned by the Options default isScrollEventsEnabled, so turning this on turns scroll
   * events on together with the other user interactions.
   */
  private boolean userInteractionsEnabled = false;
  private boolean recordViewTree = false;
  private boolean recordTextOnScreen = false;
  private boolean ignoreAutoUpdate = false;
  /**
   * keyboardCaptureEnabled, recordingIndicatorShown, additionalSensorEnabled and
   * networkContentEnabled back the four abstract Options methods documented there. Each starts
   * false like the other flags.
   */
  private boolean keyboardCaptureEnabled = false;
  private boolean recordingIndicatorShown = false;
  private boolean additionalSensorEnabled = false;
  private boolean networkContentEnabled = false;
  /**
   * Collections.emptySet() returns an immutable shared set, so calling add on what
   * getMaskedRegions returns before any setMaskedRegions call throws
   * UnsupportedOperationException. Replace the whole set through setMaskedRegions instead.
   */
  private Set<String> maskedRegions = Collections.emptySet();

  /**
   * 15 * 60 * 1000 = 900000 is computed in int and then widened to long. A product above
   * 2147483647 would wrap before widening, so a larger cap written this way needs a long literal,
   * for example 24L * 60 * 60 * 1000.
   */
  private long sessionLengthCap = 15 * 60 * 1000;
  /**
   * Same default unit as sessionLengthCap is not enforced here; zero or negative values are
   * accepted by the setter.
   */
  private long screenshotInterval = 1000;
  /**
   * Default 3. shakeForFeedbackEnabled starts false, so this count is held even while shake
   * feedback is off.
   */
  private int maxShakesAllowed = 3;

  /**
   * Field whose name starts with is; isFeedbackFooterDisabled() returns it and
   * setFeedbackFooterDisabled writes it.
   */
  private boolean isFeedbackFooterDisabled = false;

  @Override public int getJpegQuality() {
    return jpegQuality;
  }

  @Override public boolean isLogcatEnabled() {
    return logcatEnabled;
  }

  @Override public boolean isMemoryEnabled() {
    return memoryEnabled;
  }

  @Override public boolean isVideoEnabled() {
    return videoEnabled;
  }

  @Override public boolean isVideoOnlyWifiEnabled() {
    return videoOnlyWifiEnabled;
  }

  @Override public boolean isDataOnlyWifiEnabled() {
    return dataOnlyWifiEnabled;
  }

  @Override public boolean isCpuEnabled() {
    return cpuEnabled;
  }

  @Override public boolean isMicrophoneEnabled() {
    return microphoneEnabled;
  }

  @Override public boolean isRecordAudioEnabled() {
    return recordAudioEnabled;
  }

  @Override public boolean isPhoneSignalEnabled() {
    return phoneSignalEnabled;
  }

  @Override public boolean isGpsEnabled() {
    return gpsEnabled;
  }

  @Override public boolean isWifiEnabled() {
    return wifiEnabled;
  }

  @Override public boolean isBatteryEnabled() {
    return batteryEnabled;
  }

  @Override public boolean isNetworkEnabled() {
    return networkEnabled;
  }

  @Override public boolean isShakeForFeedbackEnabled() {
    return shakeForFeedbackEnabled;
  }

  @Override public boolean isFrontCameraVideoEnabled() {
    return frontCameraVideoEnabled;
  }

  @Override public boolean isAnrEnabled() {
    return anrEnabled;
  }

  /**
   * The Options default getMaxSessionLength returns this same value, which Options documents as
   * milliseconds with -1 meaning no cap.
   */
  @Override public long getSessionLengthCap() {
    return sessionLengthCap;
  }

  @Override public boolean isHideUserInputEnabled() {
    return hideUserInputEnabled;
  }

  /**
   * Not clamped; any int is kept.
   */
  public void setJpegQuality(int jpegQuality) {
    this.jpegQuality = jpegQuality;
  }

  public void setVideoScaling(float videoScaling) {
    this.videoScaling = videoScaling;
  }

  @Override public float getVideoScaling() {
    return videoScaling;
  }

  public void setLogcatEnabled(boolean logcatEnabled) {
    this.logcatEnabled = logcatEnabled;
  }

  public void setMemoryEnabled(boolean memoryEnabled) {
    this.memoryEnabled = memoryEnabled;
  }

  public void setVideoEnabled(boolean videoEnabled) {
    this.videoEnabled = videoEnabled;
  }

  public void setVideoOnlyWifiEnabled(boolean videoOnlyWifiEnabled) {
    this.videoOnlyWifiEnabled = videoOnlyWifiEnabled;
  }

  public void setDataOnlyWifiEnabled(boolean dataOnlyWifiEnabled) {
    this.dataOnlyWifiEnabled = dataOnlyWifiEnabled;
  }

  public void setCpuEnabled(boolean cpuEnabled) {
    this.cpuEnabled = cpuEnabled;
  }

  public void setPhoneSignalEnabled(boolean phoneSignalEnabled) {
    this.phoneSignalEnabled = phoneSignalEnabled;
  }

  public void setGpsEnabled(boolean gpsEnabled) {
    this.gpsEnabled = gpsEnabled;
  }

  public void setWifiEnabled(boolean wifiEnabled) {
    this.wifiEnabled = wifiEnabled;
  }

  public void setMicrophoneEnabled(boolean microphoneEnabled) {
    this.microphoneEnabled = microphoneEnabled;
  }

  public void setRecordAudioEnabled(boolean recordAudioEnabled) {
    this.recordAudioEnabled = recordAudioEnabled;
  }

  public void setBatteryEnabled(boolean batteryEnabled) {
    this.batteryEnabled = batteryEnabled;
  }

  public void setNetworkEnabled(boolean networkEnabled) {
    this.networkEnabled = networkEnabled;
  }

  /**
   * Not validated; zero or negative is stored as is.
   */
  public void setSessionLengthCap(long sessionLengthCap) {
    // A caller wanting no cap passes -1, the value that the getMaxSessionLength documentation in
    // Options gives for none.
    this.sessionLengthCap = sessionLengthCap;
  }

  @Override public long getScreenshotInterval() {
    return screenshotInterval;
  }

  public void setScreenshotInterval(long screenshotInterval) {
    this.screenshotInterval = screenshotInterval;
  }

  public void setShakeForFeedbackEnabled(boolean shakeForFeedbackEnabled) {
    this.shakeForFeedbackEnabled = shakeForFeedbackEnabled;
  }

  public void setFrontCameraVideoEnabled(boolean frontCameraVideoEnabled) {
    this.frontCameraVideoEnabled = frontCameraVideoEnabled;
  }

  public void setHideUserInputEnabled(boolean hideUserInputEnabled) {
    this.hideUserInputEnabled = hideUserInputEnabled;
  }

  @Override public boolean isRecordOnBackgroundEnabled() {
    return recordOnBackgroundEnabled;
  }

  public void setRecordOnBackgroundEnabled(boolean recordOnBackgroundEnabled) {
    this.recordOnBackgroundEnabled = recordOnBackgroundEnabled;
  }

  @Override public boolean isAnonymousEnabled() {
    return anonymousEnabled;
  }

  public void setAnonymousEnabled(boolean anonymousEnabled) {
    this.anonymousEnabled = anonymousEnabled;
  }

  @Override public boolean isTesterEmailVerifyNeeded() {
    return testerEmailVerifyNeeded;
  }

  public void setTesterEmailVerifyNeeded(boolean testerEmailVerifyNeeded) {
    this.testerEmailVerifyNeeded = testerEmailVerifyNeeded;
  }

  public void setAnrEnabled(boolean anrEnabled) {
    this.anrEnabled = anrEnabled;
  }

  @Override public boolean isUserInteractionsEnabled() {
    return userInteractionsEnabled;
  }

  public void setUserInteractionsEnabled(boolean userInteractionsEnabled) {
    this.userInteractionsEnabled = userInteractionsEnabled;
  }

  public void setInvalidateNativescriptEnabled(boolean invalidateNativescriptEnabled) {
    this.invalidateNativescriptEnabled = invalidateNativescriptEnabled;
  }

  @Override public boolean isInvalidateNativescriptEnabled() {
    return invalidateNativescriptEnabled;
  }

  public void setInvalidateAppBarEnabled(boolean invalidateAppBarEnabled) {
    this.invalidateAppBarEnabled = invalidateAppBarEnabled;
  }

  @Override public boolean isInvalidateAppBarEnabled() {
    return invalidateAppBarEnabled;
  }

  @Override public int getMaxShakesAllowed() {
    return maxShakesAllowed;
  }

  /**
   * Not validated; zero or negative is stored as is.
   */
  public void setMaxShakesAllowed(int maxShakesAllowed) {
    this.maxShakesAllowed = maxShakesAllowed;
  }

  public void setInvalidateOnScreenshotEnabled(boolean invalidateOnScreenshotEnabled) {
    this.invalidateOnScreenshotEnabled = invalidateOnScreenshotEnabled;
  }

  @Override public boolean isInvalidateOnScreenshotEnabled() {
    return invalidateOnScreenshotEnabled;
  }

  /**
   * Placeholders and arguments pair by position, 25 of each. Adding a field means adding both at
   * the same spot: a missing argument throws MissingFormatArgumentException, and a %d given a
   * boolean throws IllegalFormatConversionException.
   */
  @Override public String toString() {
    // Fields left out of this list do not appear in the output. These include videoScaling,
    // maskedRegions, maxShakesAllowed, frontCameraVideoEnabled, ignoreAutoUpdate,
    // isFeedbackFooterDisabled, the three invalidate flags, and the keyboard, indicator, sensor
    // and network-content flags. %b prints true or false for each boolean, and %d prints the int
    // and the two longs in decimal.
    return String.format(
        //region format
        "Options{jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, videoEnabled=%b, videoOnlyWifiEnabled=%b, dataOnlyWifiEnabled=%b, cpuEnabled=%b, phoneSignalEnabled=%b, gpsEnabled=%b, wifiEnabled=%b, microphoneEnabled=%b, batteryEnabled=%b, networkEnabled=%b, sessionLengthCap=%d,"
            + "screenshotInterval=%d, shakeForFeedback=%b, hideUserInput=%b, recordOnBackground=%b, anonymousEnabled=%b, testerEmailVerifyNeeded=%b, anrEnabled=%b, recordAudioEnabled=%b, userInteractionEnabled=%b}"
            + "recordViewTree=%b, recordTextOnScreen=%b",
        //endregion
        jpegQuality, logcatEnabled, memoryEnabled, videoEnabled, videoOnlyWifiEnabled,
        dataOnlyWifiEnabled, cpuEnabled, phoneSignalEnabled, gpsEnabled, wifiEnabled,
        microphoneEnabled, batteryEnabled, networkEnabled, sessionLengthCap, screenshotInterval,
        shakeForFeedbackEnabled, hideUserInputEnabled, recordOnBackgroundEnabled,
        anonymousEnabled, testerEmailVerifyNeeded, anrEnabled, recordAudioEnabled,
        userInteractionsEnabled, recordViewTree, recordTextOnScreen);
  }

  @Override public boolean isRecordingViewTree() {
    return recordViewTree;
  }

  public void setRecordViewTree(boolean recordViewTree) {
    this.recordViewTree = recordViewTree;
  }

  @Override public boolean isRecordingTextOnScreen() {
    return recordTextOnScreen;
  }

  @Override public boolean isFeedbackFooterDisabled() {
    return isFeedbackFooterDisabled;
  }

  @Override public boolean isIgnoringAutoUpdate() {
    return ignoreAutoUpdate;
  }

  public void setIgnoreAutoUpdate(boolean ignoreAutoUpdate) {
    this.ignoreAutoUpdate = ignoreAutoUpdate;
  }

  public void setFeedbackFooterDisabled(boolean feedbackFooterDisabled) {
    // No this. prefix is needed here because the parameter name feedbackFooterDisabled differs
    // from the field name isFeedbackFooterDisabled.
    isFeedbackFooterDisabled = feedbackFooterDisabled;
  }

  public void setRecordTextOnScreen(boolean recordTextOnScreen) {
    this.recordTextOnScreen = recordTextOnScreen;
  }

  @Override public boolean isKeyboardCaptureEnabled() {
    return keyboardCaptureEnabled;
  }

  public void setKeyboardCaptureEnabled(boolean keyboardCaptureEnabled) {
    this.keyboardCaptureEnabled = keyboardCaptureEnabled;
  }

  @Override public boolean showsRecordingIndicator() {
    return recordingIndicatorShown;
  }

  public void setRecordingIndicatorShown(boolean recordingIndicatorShown) {
    this.recordingIndicatorShown = recordingIndicatorShown;
  }

  @Override public boolean isAdditionalSensorEnabled() {
    return additionalSensorEnabled;
  }

  public void setAdditionalSensorEnabled(boolean additionalSensorEnabled) {
    this.additionalSensorEnabled = additionalSensorEnabled;
  }

  @Override public boolean isNetworkContentEnabled() {
    return networkContentEnabled;
  }

  public void setNetworkContentEnabled(boolean networkContentEnabled) {
    this.networkContentEnabled = networkContentEnabled;
  }

  @Override public Set<String> getMaskedRegions() {
    // Returns the stored reference itself. A caller that changes the returned set therefore
    // changes these settings, and the change throws if the set is still the initial empty one.
    return maskedRegions;
  }

  public void setMaskedRegions(Set<String> maskedRegions) {
    // Keeps the given reference as it is, so later changes the caller makes to its own set show
    // through getMaskedRegions. A null argument is stored as well, and getMaskedRegions then
    // returns null.
    this.maskedRegions = maskedRegions;
  }
}
