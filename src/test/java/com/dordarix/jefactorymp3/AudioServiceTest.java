/*
 * Exercises AudioService by itself: it is created with the same START intent the activity binds
 * with, reached through its binder, and then driven by PLAY, PAUSE, NEXT, PREVIOUS and STOP start
 * commands. ShadowMediaPlayer is given a duration and a preparation delay for every asset and URL
 * in the list, so preparation, position updates and track ends all follow the main looper's clock.
 * A local receiver turns each broadcast into a string made of its event name and the known extras
 * it carries. send and run return what was collected and then clear it, so each assertion sees
 * only the broadcasts sent since the previous call.
 */
package com.dordarix.jefactorymp3;

import static android.os.Looper.getMainLooper;
import static com.dordarix.jefactorymp3.PlaylistManagerTest.FILE;
import static com.dordarix.jefactorymp3.PlaylistManagerTest.FOLDER;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 12: the player service bound and started by the intents the activity sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The package prefix that every action and extra name begins with.
     */
    private static final String P = "com.dordarix.jefactorymp3.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // What the device reports of each track: assets told apart by their place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String track : asList("first_track.mp3", "second_track.mp3", "third_track.mp3")) {
            AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + "/" + track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength()), new MediaInfo(2000, 100));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/remote_track.mp3"),
                new MediaInfo(3000, 100));
        // A duration of -1 makes the stream one with no known length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8766/stream"),
                new MediaInfo(-1, 100));

        IntentFilter filter = new IntentFilter();
        for (String name : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        // Adding the default category lets the filter match broadcasts that carry
        // CATEGORY_DEFAULT; an intent whose categories are missing from the filter would not be
        // matched.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix and the ten characters of "broadcast.", so
                // "com.dordarix.jefactorymp3.broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String event = intent.getAction().substring(P.length() + 10);
                // Extras are appended in this fixed order, giving strings such as "STATE_CHANGED
                // Preparing".
                for (String extra : asList("STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE")) {
                    if (intent.hasExtra(P + "extra." + extra)) {
                        event += " " + intent.getExtras().get(P + "extra." + extra);
                    }
                }
                events.add(event);
            }
        }, filter);

        // the activity binds with START and reaches the service through the binder
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Takes the service instance that the binder holds, just as the activity does once it is
        // connected.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * The list the playlist manager expands from the track arrays.
     */
    private Playlist expandedList() {
        // Each call builds a new Playlist from the resource arrays, with the asset folder as its
        // path, so two calls give separate but equal lists.
        Resources res = context.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = FOLDER;
        return expander.expand(res.getStringArray(R.array.Audio485815_track_files),
                res.getStringArray(R.array.Audio485815_track_titles),
                res.getStringArray(R.array.Audio485815_track_descriptions),
                res.getStringArray(R.array.Audio485815_track_types)).build();
    }

    private List<String> send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        // A negative index leaves TRACK_INDEX out of the intent altogether.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // run(0) only performs the tasks already due, without moving the clock forward.
        return run(0);
    }

    /**
     * Lets the given time pass and gives the broadcasts sent meanwhile.
     */
    private List<String> run(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The list is copied before it is cleared, so the result is not emptied by the clear.
        List<String> sent = new ArrayList<>(events);
        events.clear();
        return sent;
    }

    @Test
    public void playsPausesMovesOnAndStopsByIntents() {
        service.setPlaylist(expandedList());
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED First track"),
                send("PLAY", 0));
        // The player becomes ready after its 100 ms preparation delay.
        assertEquals(asList("STATE_CHANGED Playing"), run(100));
        assertEquals(2000, service.getDuration());
        assertEquals(asList("POSITION_CHANGED 1000"), run(1000));

        assertEquals(asList("STATE_CHANGED Paused"), send("PAUSE", -1));
        // While paused, a full second passes without a single broadcast.
        assertEquals(asList(), run(1000));
        // play on the paused track goes on where it was
        assertEquals(asList("STATE_CHANGED Playing"), send("PLAY", 0));
        // The paused position of 1000 ms is kept.
        assertEquals(1000, service.getCurrentPosition());

        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Second track"),
                send("NEXT", -1));
        run(100);
        // at its end the track gives way to the next one, a remote file
        assertEquals(asList("POSITION_CHANGED 1000", "STATE_CHANGED Preparing", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED Remote track"), run(2000));
        run(100);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Second track"),
                send("PREVIOUS", -1));

        assertEquals(asList("STATE_CHANGED Stopped"), send("STOP", -1));
        assertEquals("no track", service.getNowPlayingText());
        // With nothing loaded, the duration is reported as -1.
        assertEquals(-1, service.getDuration());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatModeAndTheSharedShuffleOrder() {
        Playlist playlist = expandedList();
        service.setPlaylist(playlist);
        // Index 4 is the last track; 2100 ms covers its 100 ms preparation and its 2000 ms length,
        // so with repeat off playback stops at its end.
        send("PLAY", 4);
        run(2100);
        assertEquals(AudioService.State.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK starts the same track again, so the service is preparing it anew.
        send("PLAY", 4);
        run(2100);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals("Third track", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps around to the first.
        run(2100);
        assertEquals("First track", service.getCurrentItem().title);

        // the activity shuffles its own list and gives the service's list the same order
        Playlist own = expandedList();
        own.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // The service is not asked to shuffle; it gets a copy of the order from the other list.
        own.shuffle();
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(own.shuffleOrder);
        run(2100);
        // The track expected after index 0 is the next entry in the order, wrapping with modulo 5:
        // in the order [3, 0, 4, 1, 2] it is 4, and if 0 came last, (4 + 1) % 5 = 0 would pick the
        // order's first entry.
        int next = own.shuffleOrder.get((own.shuffleOrder.indexOf(0) + 1) % 5);
        assertEquals(next, playlist.getCurrentIndex());
        assertEquals(own.getItem(next), service.getCurrentItem());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsPlaybackWithAnError() {
        // Opening the remote URL now throws an IOException, so preparing that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote_track.mp3"),
                new IOException("unreachable"));
        service.setPlaylist(expandedList());
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Remote track"), send("PLAY", 2));
    }

    @Test
    public void aPlayNamingAListNotHeldLoadsItThenPlays() {
        // the list the activity saved, and the PLAY it has a finished download send
        Playlist saved = expandedList();
        // The manager's SAVE writes out the list that has been set as current.
        Audio485815_PlaylistManager.setCurrentPlaylist(saved);
        Audio485815_PlaylistManager manager = Robolectric.buildService(Audio485815_PlaylistManager.class).create().get();
        manager.onHandleIntent(PlaylistManagerTest.intent(context, "SAVE"));
        // The intent names the list by id and carries a pending intent that loads it from FILE.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio485815_PlaylistManager.createLoadIntent(context, FILE), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service holds no list yet, so it does not play; it fires the load intent instead.
        assertNull(service.getPlaylist());

        // Runs the load that the pending intent started, which hands the list over and lets the
        // waiting PLAY go ahead.
        manager.onHandleIntent(shadowOf(context).getNextStartedService());
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Second track"),
                run(0));
        // The list the service received is the same list that was saved.
        assertTrue(saved.isSameAs(service.getPlaylist()));
    }
}
