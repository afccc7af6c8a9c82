/*
 * Every public call ends in display or hideAll, which do their view work inside runOnMain, so
 * SHOWN is read and changed only on the main thread. display adds at most one prompt per type to
 * each activity's decor view and stacks prompts by the list's size. create builds the view and
 * wires taps to the listener, and hideAll detaches and forgets every prompt. A Handle calls
 * display again with the same arguments, so redisplay does nothing while that prompt is still
 * attached.
 */
package com.lanviza.platform.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's on-screen prompts: small views laid over the activity's window, in its top right
 * corner. Tapping the stop prompt is the secondary action; tapping any other prompt the primary
 * one. hideAll removes every prompt; a persistent prompt's Handle puts it back on its activity.
 * Calls may come from any thread; the views change on the main thread.
 */
public final class Prompts {

    public enum Type {
        BLINKING_DOT, TAKE_SCREENSHOT, SESSION_LOADING, STOP_SESSION
    }

    public interface Listener {
        void onPrimaryAction();

        void onSecondaryAction();
    }

    public interface Handle {
        void redisplay();
    }

    /**
     * Used directly as pixels by LayoutParams; no density scaling is applied.
     */
    private static final int DOT_SIZE = 36;
    /**
     * Also sets the spacing between stacked prompts and the label's padding and corner radius.
     */
    private static final int MARGIN = 24;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Views added and not yet removed by hideAll, across all activities; touched only on the main
     * thread.
     */
    private static final List<View> SHOWN = new ArrayList<>();

    private Prompts() {
    }

    public static void show(Activity activity, Type type, Listener listener) {
        display(activity, type, listener);
    }

    /**
     * The returned Handle keeps the activity, type and listener, so redisplay targets the same
     * activity even after hideAll.
     */
    public static Handle showPersistent(final Activity activity, final Type type, final Listener listener) {
        display(activity, type, listener);
        return new Handle() {
            @Override
            public void redisplay() {
                display(activity, type, listener);
            }
        };
    }

    public static void hideAll() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // clearAnimation stops the dot's endless blink before the view is detached. Views
                // no longer inside a ViewGroup are only dropped from the list.
                for (View view : SHOWN) {
                    view.clearAnimation();
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
                SHOWN.clear();
            }
        });
    }

    private static void display(final Activity activity, final Type type, final Listener listener) {
        if (activity == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A finishing activity, or one without a window, gets no prompt. The check runs on
                // the main thread at the moment the view would be added.
                if (activity.isFinishing() || activity.getWindow() == null) {
                    return;
                }
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                // Skips adding when a prompt of this type is already attached to this decor; the
                // comparison uses the tag set below.
                for (View view : SHOWN) {
                    if (view.getParent() == decor && view.getTag() == type) {
                        return;
                    }
                }
                View view = create(activity, type, listener);
                view.setTag(type);
                FrameLayout.LayoutParams params = type == Type.BLINKING_DOT
                        ? new FrameLayout.LayoutParams(DOT_SIZE, DOT_SIZE, Gravity.TOP | Gravity.END)
                        : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
                // The top margin grows with the number of shown prompts: with two already shown,
                // the new one sits 24 × 3 = 72 px from the top. The count includes prompts on
                // other activities.
                params.setMargins(MARGIN, MARGIN * (SHOWN.size() + 1), MARGIN, MARGIN);
                decor.addView(view, params);
                SHOWN.add(view);
            }
        });
    }

    private static View create(Activity activity, final Type type, final Listener listener) {
        View view;
        if (type == Type.BLINKING_DOT) {
            view = new View(activity);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            view.setBackground(dot);
            // Fades from full to 20% opacity over 600 ms, then back, forever.
            AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
            blink.setDuration(600);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            view.startAnimation(blink);
        } else {
            TextView label = new TextView(activity);
            label.setText(type == Type.TAKE_SCREENSHOT ? "Take screenshot"
                    : type == Type.SESSION_LOADING ? "Starting recording…" : "Stop recording");
            label.setTextColor(Color.WHITE);
            label.setPadding(MARGIN, MARGIN / 2, MARGIN, MARGIN / 2);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(MARGIN);
            background.setColor(type == Type.STOP_SESSION ? Color.rgb(198, 40, 40) : Color.rgb(33, 33, 33));
            label.setBackground(background);
            view = label;
        }
        // The type's enum name doubles as the accessibility label.
        view.setContentDescription(type.name());
        // The loading prompt never gets a click listener, and a null listener leaves every prompt
        // without one.
        if (listener != null && type != Type.SESSION_LOADING) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == Type.STOP_SESSION) {
                        listener.onSecondaryAction();
                    } else {
                        listener.onPrimaryAction();
                    }
                }
            });
        }
        return view;
    }

    /**
     * Runs inline on the main thread, so a call made there changes the views before it returns.
     * From any other thread the work is posted and runs later.
     */
    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
