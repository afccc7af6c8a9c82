/*
 * Holds the feedback form's settings as final fields. A mutable Builder collects them, and build()
 * copies them across field by field, so later changes to the builder do not reach options already
 * built. A missing callback is replaced with a shared no-op one, so code that reads the options
 * can call the callback without checking for null.
 */
package com.lanviza;

/**
 * How the feedback form looks and whom it tells about the outcome. Made with {@link Builder}.
 */
public class FeedbackOptions {

    /**
     * Hears what became of feedback sent from the form.
     */
    public interface Callback {

        void onFeedbackSent(FeedbackContent feedbackContent);

        void onFeedbackCancelled();

        /**
         * @param reason 1 when the service could not be reached; the feedback is kept and sent later
         */
        void onFeedbackFailed(int reason, FeedbackContent feedbackContent);
    }

    /**
     * One stateless instance serves every options object built without a callback, and each of its
     * methods ignores its arguments.
     */
    private static final Callback NO_CALLBACK = new Callback() {
        @Override
        public void onFeedbackSent(FeedbackContent feedbackContent) {
        }

        @Override
        public void onFeedbackCancelled() {
        }

        @Override
        public void onFeedbackFailed(int reason, FeedbackContent feedbackContent) {
        }
    };

    private final String browserUrl;
    private final String defaultText;
    private final boolean emailFieldVisible;
    private final boolean emailMandatory;
    private final boolean takeScreenshotButtonVisible;
    private final boolean takeRecordingButtonVisible;
    private final Callback feedbackCallback;

    /**
     * The constructor is private, so options can only be made through Builder.build().
     */
    private FeedbackOptions(Builder builder) {
        this.browserUrl = builder.browserUrl;
        this.defaultText = builder.defaultText;
        this.emailFieldVisible = builder.emailFieldVisible;
        this.emailMandatory = builder.emailMandatory;
        this.takeScreenshotButtonVisible = builder.takeScreenshotButtonVisible;
        this.takeRecordingButtonVisible = builder.takeRecordingButtonVisible;
        // For example, setCallback(null) and never calling setCallback both end with NO_CALLBACK.
        this.feedbackCallback = builder.feedbackCallback != null ? builder.feedbackCallback : NO_CALLBACK;
    }

    /**
     * @return a web page to open instead of the form, or null for the form
     */
    public String getBrowserUrl() {
        return browserUrl;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public boolean isEmailFieldVisible() {
        return emailFieldVisible;
    }

    public boolean isEmailMandatory() {
        return emailMandatory;
    }

    public boolean isTakeScreenshotButtonVisible() {
        return takeScreenshotButtonVisible;
    }

    public boolean isTakeRecordingButtonVisible() {
        return takeRecordingButtonVisible;
    }

    /**
     * @return the app's callback; never null
     */
    public Callback getFeedbackCallback() {
        return feedbackCallback;
    }

    /**
     * With no setter called, build() gives the in-app form (no browser URL) with no default text,
     * a visible optional email field, the screenshot button shown and the recording button hidden.
     */
    public static class Builder {
        private String browserUrl;
        private String defaultText;
        private boolean emailFieldVisible = true;
        private boolean emailMandatory = false;
        private boolean takeScreenshotButtonVisible = true;
        private boolean takeRecordingButtonVisible = false;
        private Callback feedbackCallback;

        /**
         * Each setter stores its value and returns the same builder for chaining; if a setter is
         * called twice, the last value wins.
         */
        public Builder setBrowserUrl(String browserUrl) {
            this.browserUrl = browserUrl;
            return this;
        }

        public Builder setDefaultText(String defaultText) {
            this.defaultText = defaultText;
            return this;
        }

        public Builder setEmailFieldVisible(boolean visible) {
            this.emailFieldVisible = visible;
            return this;
        }

        public Builder setEmailMandatory(boolean mandatory) {
            this.emailMandatory = mandatory;
            return this;
        }

        public Builder setTakeScreenshotButtonVisible(boolean visible) {
            this.takeScreenshotButtonVisible = visible;
            return this;
        }

        public Builder setTakeRecordingButtonVisible(boolean visible) {
            this.takeRecordingButtonVisible = visible;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.feedbackCallback = callback;
            return this;
        }

        /**
         * Each call makes a new object, so one builder can produce several options objects; no
         * combination of flags is checked.
         */
        public FeedbackOptions build() {
            return new FeedbackOptions(this);
        }
    }
}
