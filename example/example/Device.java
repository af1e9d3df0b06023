/*
 * Drives the app's main looper from the test thread: each poll runs all queued main-thread work,
 * then checks a condition, and sleeps 10 ms between polls so background threads can post their
 * results. runAds also takes the activity intents the app started, builds the AdActivity ones
 * through their lifecycle and plays each through by firing the video's prepared and completion
 * listeners and clicking the visible Close control. find walks the view tree depth-first to reach
 * those controls, so the ad must be fully laid out by setup() before watchThrough runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.talbezo.library.AdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric: running the main looper, bringing up the AdActivity that
 * Talbezo.show() started, and doing what a user watching the ad through would do.
 */
public class Device {

    /**
     * Runs the main looper until done says so, at most timeoutMillis.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time, so a timeout of zero or less returns false without ever
        // running the looper.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs the main-thread tasks due now, including those posted by Renderer's fetch
            // threads since the last poll.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // The sleep gives threads off the main looper time to post results; without it the
            // loop would spin and starve them.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Runs the main looper until ended says so, playing through each ad displayed meanwhile.
     */
    public static boolean runAds(BooleanSupplier ended, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Any intents queued since the last poll are consumed here, so an ad shown during this
            // idle is played in the same poll.
            AdActivity adActivity = startAdActivity();
            if (adActivity != null) {
                watchThrough(adActivity);
            }
            if (ended.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Brings up the AdActivity started last, or returns null when none was started. Other started
     * activities (the browser) are passed over.
     */
    public static AdActivity startAdActivity() {
        Intent intent;
        // Each intent read here is removed from the started list; intents for other activities are
        // dropped, and those after the first AdActivity stay queued for the next call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AdActivity.class.getName())) {
                // setup() drives the activity through create, start and resume, so its onCreate
                // has built the ad's views before this returns.
                return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
            }
        }
        return null;
    }

    /**
     * Plays the video to its end, if any, then presses the close control.
     */
    public static void watchThrough(AdActivity adActivity) {
        VideoView video = find(adActivity.getWindow().getDecorView(), VideoView.class, null);
        if (video != null) {
            // The listeners get a null MediaPlayer; AdActivity's listeners never read their
            // argument, so prepared starts the progress loop and completion runs videoCompleted.
            shadowOf(video).getOnPreparedListener().onPrepared(null);
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        // Looked up after completion because the Close control of an end screen only exists once
        // the video has ended; a video ad without an end screen has already closed and has none.
        Button close = find(adActivity.getWindow().getDecorView(), Button.class, "Close");
        if (close != null) {
            close.performClick();
        }
    }

    /**
     * The first view of that class under root, with that text when a text is given.
     */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // Only each view's own visibility is tested, so a visible child under a hidden group can
        // still match; contentEquals compares the text as a CharSequence, whether plain or styled.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE
                && (text == null || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
            return type.cast(root);
        }
        // Children are searched in order, depth-first, so the earliest match in the tree wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
