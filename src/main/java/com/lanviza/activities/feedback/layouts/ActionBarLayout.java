/*
 * Builds the form's header in code: a row with Cancel, a stretching title and Send. Both buttons
 * only report to the FeedbackButtonsInterface passed in, along with the clicked view. The layout
 * keeps a reference to Send so the form can turn it back on.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The form's top bar: Cancel, a title and Send. Send disables itself when pressed, so one tap sends
 * once; enableSendButton turns it back on after the form refused the input.
 */
public class ActionBarLayout extends LinearLayout {

    public static final String CANCEL_TEXT = "Cancel";
    public static final String SEND_TEXT = "Send";
    private static final String TITLE_TEXT = "Feedback";

    private final Button sendButton;

    public ActionBarLayout(Context context, final FeedbackButtonsInterface buttonsCallback) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setBackgroundColor(Color.rgb(48, 63, 159));
        // Vertical padding is half the horizontal padding, and both come from
        // FeedbackLayout.PADDING.
        this.setPadding(FeedbackLayout.PADDING, FeedbackLayout.PADDING / 2, FeedbackLayout.PADDING, FeedbackLayout.PADDING / 2);

        Button cancelButton = new Button(context);
        cancelButton.setText(CANCEL_TEXT);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonsCallback.onCancelFeedback(v);
            }
        });
        this.addView(cancelButton);

        TextView title = new TextView(context);
        title.setText(TITLE_TEXT);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives the title all the space the two buttons leave, which keeps
        // Cancel at the left edge and Send at the right.
        this.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        sendButton = new Button(context);
        sendButton.setText(SEND_TEXT);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before onSend runs, so if the callback refuses the input
                // and calls enableSendButton at once, the button ends up enabled; in the reverse
                // order it would stay disabled.
                v.setEnabled(false);
                buttonsCallback.onSend(v);
            }
        });
        this.addView(sendButton);
    }

    public void enableSendButton() {
        sendButton.setEnabled(true);
    }
}
