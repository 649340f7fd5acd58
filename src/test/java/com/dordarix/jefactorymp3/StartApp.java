/*
 * Launches the activity under Robolectric with a local SHOUTcast server listening on port 8766. It
 * prints the screen, taps the first row of the track list and prints the screen again. Nothing is
 * asserted; the output is read by hand.
 */
package com.dordarix.jefactorymp3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dordarix.jefactorymp3.stubs.ShoutcastServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app under Robolectric as a person would use it: the launcher opens Audio485815 with
 * the stream-server stand-in running, the first track is tapped, and what the screen shows is
 * printed. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server closes when the block ends, after the second print.
        try (ShoutcastServer server = new ShoutcastServer(8766, "Live stream")) {
            AndroidHost host = new AndroidHost();
            Audio485815 activity = Robolectric.buildActivity(Audio485815.class).setup().get();
            host.settle();
            print(activity, "Opened");
            RecyclerView list = activity.findViewById(R.id.recycler);
            list.getChildAt(0).performClick();
            host.settle();
            // Runs main-looper work posted up to one second ahead, so delayed work the tap started
            // is done before the screen is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print(activity, "Tapped the first track");
        }
    }

    private static void print(Audio485815 activity, String heading) {
        System.out.println("== " + heading + ": " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row of the list is cast to TextView; a row of any other view type would throw
            // here.
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        System.out.println("  now playing: " + text(activity, R.id.track_title));
        System.out.println("  time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // Reports "play" when the play button is visible and "pause" otherwise.
        System.out.println("  shows: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }

    private static String text(Audio485815 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
