/*
 * Each mask, fix and output setting is a getter, most of them paired with a setter, and the
 * capture reads these while drawing. Implementations hold the values. isHidingAllInputs is derived
 * from isBlurInputs unless it is overridden.
 */
package com.lanviza.modules.capture;

/**
 * How a capture draws the views: what it masks and which compatibility fixes it applies.
 */
public interface CaptureFlags {

    boolean isMaskText();

    void setMaskText(boolean maskText);

    boolean isMaskImages();

    void setMaskImages(boolean maskImages);

    boolean isHideWebViews();

    void setHideWebViews(boolean hideWebViews);

    boolean isBlurInputs();

    void setBlurInputs(boolean blurInputs);

    boolean isCompressed();

    void setCompressed(boolean compressed);

    boolean isFullScreen();

    void setFullScreen(boolean fullScreen);

    boolean isDebugMode();

    void setDebugMode(boolean debugMode);

    boolean isLogEnabled();

    void setLogEnabled(boolean logEnabled);

    float getScale();

    void setScale(float scale);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Blurred inputs are drawn without their text: every visible EditText, not only passwords.
     */
    default boolean isHidingAllInputs() {
        return isBlurInputs();
    }

    /**
     * The two compatibility fixes have no setters here, so their values come only from the
     * implementation.
     */
    boolean isAppBarLayoutFixEnabled();

    boolean isNativeScriptFixEnabled();
}
