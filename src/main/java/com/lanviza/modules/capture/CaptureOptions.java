/*
 * Holds capture settings as eleven independent boolean flags and one float scale, each exposed
 * through a plain getter and setter with no validation or side effects. Instances are mutable, so
 * a reader sees whatever the last setter call stored.
 */
package com.lanviza.modules.capture;

/**
 * Capture option flags and a scale factor.
 */
public final class CaptureOptions implements CaptureFlags {

    /**
     * All flags start false; only scale has a non-zero default.
     */
    private boolean maskText;

    private boolean maskImages;

    private boolean hideWebViews;

    private boolean blurInputs;

    private boolean compressed;

    private boolean fullScreen;

    /**
     * ConstraintLayoutFixer.fixLayouts returns early unless this is true, so its relayout pass
     * depends on debug mode.
     */
    private boolean debugMode;

    private boolean logEnabled;

    private boolean enabled;

    private boolean appBarLayoutFix;

    private boolean nativeScriptFix;

    /**
     * Stored exactly as given. No range check is applied, so zero or negative values pass through.
     */
    private float scale;

    public CaptureOptions() {
        // A caller that never calls setScale reads 0.8 from getScale.
        this.scale = 0.8f; // by default.
    }

    @Override
    public boolean isMaskText() {
        return maskText;
    }

    @Override
    public void setMaskText(boolean maskText) {
        this.maskText = maskText;
    }

    @Override
    public boolean isMaskImages() {
        return maskImages;
    }

    @Override
    public void setMaskImages(boolean maskImages) {
        this.maskImages = maskImages;
    }

    @Override
    public boolean isHideWebViews() {
        return hideWebViews;
    }

    @Override
    public void setHideWebViews(boolean hideWebViews) {
        this.hideWebViews = hideWebViews;
    }

    @Override
    public boolean isBlurInputs() {
        return blurInputs;
    }

    @Override
    public void setBlurInputs(boolean blurInputs) {
        this.blurInputs = blurInputs;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public boolean isLogEnabled() {
        return logEnabled;
    }

    @Override
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    @Override
    public float getScale() {
        return scale;
    }

    /**
     * Besides zero and negative values, NaN and infinities are stored too, and getScale returns
     * the float unchanged.
     */
    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isAppBarLayoutFixEnabled() {
        return appBarLayoutFix;
    }

    /**
     * This setter's name drops the Enabled suffix of isAppBarLayoutFixEnabled; both work on the
     * same field.
     */
    public void setAppBarLayoutFix(boolean appBarLayoutFix) {
        this.appBarLayoutFix = appBarLayoutFix;
    }

    @Override
    public boolean isNativeScriptFixEnabled() {
        return nativeScriptFix;
    }

    /**
     * This setter's name drops the Enabled suffix of isNativeScriptFixEnabled; both work on the
     * same field.
     */
    public void setNativeScriptFix(boolean nativeScriptFix) {
        this.nativeScriptFix = nativeScriptFix;
    }
}
