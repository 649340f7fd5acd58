package com.dordarix.jefactorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 1 to 11: the screen used as a person uses it, with the host running the services the app
 * starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio485815Test {
    private AndroidHost host;
    private ActivityController<Audio485815> controller;
    private Audio485815 activity;

    @Before
    public void launch() {
        host = new AndroidHost();
        controller = Robolectric.buildActivity(Audio485815.class).setup();
        activity = controller.get();
        host.settle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.shutdown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tap(int position) {
        row(position).performClick();
        host.settle();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithTheListAndAnIdlePlayer() {
        assertEquals("Audio485815", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            titles.add(((TextView) row(i)).getText().toString());
        }
        // the playlist entry is expanded into its track, and the expanded list is saved
        assertEquals(Arrays.asList("First track", "Second track", "Remote track", "Live stream",
                "Third track"), titles);
        assertTrue(activity.getFileStreamPath("Audio485815_playlist.json").exists());
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shows(R.id.play));
        assertTrue(!shows(R.id.pause));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tap(1);
        assertTrue(player().isPlaying());
        assertEquals("Second track", player().getCurrentItem().title);
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void transportButtonsDriveTheService() {
        // without playback, next and previous only move the list's current index
        click(R.id.next);
        click(R.id.next);
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, adapter.playlist.getCurrentIndex());
        assertTrue(player().isStopped());

        tap(0);
        click(R.id.next);
        assertEquals("Second track", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("First track", player().getCurrentItem().title);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shows(R.id.play));
        // the time blinks while paused
        idle(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertTrue(shows(R.id.time_current));

        click(R.id.play);
        assertTrue(player().isPlaying());
        idle(1000);
        click(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }
}
