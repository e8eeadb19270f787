package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.learn.english.in.nepali.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import forumserver.ForumServer;

/** Starts the forum stand-in on the port that res/raw/modules.json names, and drives MainActivity. */
public class ForumTestSupport {
    public static final long FORUM = 2;

    public static ForumServer startServer() {
        return ForumServer.start(8399);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** MainActivity with the bottom bar entry of module number index tapped. */
    public static MainActivity openModule(int index) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.bottom_bar)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The fragment in a frame of the host's child fragments, once it is there. */
    public static <T extends Fragment> T child(Fragment host, int frame) {
        waitFor(() -> host.getChildFragmentManager().findFragmentById(frame) != null);
        return (T) host.getChildFragmentManager().findFragmentById(frame);
    }
}
