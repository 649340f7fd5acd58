/*
 * Drives the Audio485815 screen the way a user would: each test builds and sets up the activity,
 * then clicks views, taps list rows, picks menu items and lets main-looper time pass. It checks
 * both the widgets on screen and the AudioService that the AndroidHost runs. Every interaction
 * helper ends with host.settle(), so that the services the screen started or bound have handled
 * its requests before the assertions run. The host, the activity controller and the current
 * activity are shared by all helpers, and a test that recreates the activity must take the new
 * instance from the controller. Some tests open loopback servers on ports 8765 and 8766, the ports
 * named in the list's URIs, to serve a file, a stream status, or no answer at all.
 */
package com.dordarix.jefactorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dordarix.jefactorymp3.stubs.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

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
        // The host is made before setup because setup runs the activity's create, start and resume
        // callbacks, which may start or bind services at once; settle then lets those services
        // answer.
        host = new AndroidHost();
        controller = Robolectric.buildActivity(Audio485815.class).setup();
        activity = controller.get();
        host.settle();
    }

    @After
    public void close() {
        // The activity is taken down through its lifecycle before the host shuts down, so its
        // pause, stop and destroy callbacks still find the host's services in place.
        controller.pause().stop().destroy();
        host.shutdown();
    }

    /**
     * Casts the view to a TextView, so an id of any other kind of view fails here with a
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as false.
     */
    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * findViewByPosition gives null for a row the layout manager has not laid out, so callers that
     * go on to use the row would fail with a NullPointerException.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        // performClick runs the view's listener synchronously; the settle that follows lets the
        // services act on what the listener sent.
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tap(int position) {
        row(position).performClick();
        host.settle();
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due within that
        // span, so one second of idle lets one second of position updates reach the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private AudioService player() {
        // Looked up on each call, so it always gives the instance the host is running at that
        // moment.
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithTheListAndAnIdlePlayer() {
        assertEquals("Audio485815", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        List<String> titles = new ArrayList<>();
        // Reads the first five rows, each of them cast to a TextView.
        for (int i = 0; i < 5; i++) {
            titles.add(((TextView) row(i)).getText().toString());
        }
        // the playlist entry is expanded into its track, and the expanded list is saved
        assertEquals(Arrays.asList("First track", "Second track", "Remote track", "Live stream",
                "Third track"), titles);
        assertTrue(activity.getFileStreamPath("Audio485815_playlist.json").exists());
        // Before any tap the player shows its idle state: no title, both times at zero, and play
        // shown in place of pause.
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
        // The title view must match what the service reports as now playing.
        assertEquals(player().getNowPlayingText(), text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        // One second of looper time moves the shown position from 0:00 to 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void transportButtonsDriveTheService() {
        // without playback, next and previous only move the list's current index
        click(R.id.next);
        click(R.id.next);
        // Reads the adapter's playlist field directly to see the index the screen keeps.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, adapter.playlist.getCurrentIndex());
        assertTrue(player().isStopped());

        // Once a row is tapped, next and previous go through the service and change the playing
        // track.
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
        // Stop resets the shown position to 0:00.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a drag would, with fromUser true and a position of 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        // Only the main looper is run, so the seek must be handled there without the host's
        // settle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player().getCurrentPosition());
        // A position of 1500 ms is shown in whole seconds, so it reads 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    /** The toolbar's menu, prepared as it is when it opens. */
    private Menu optionsMenu() {
        // onPrepareOptionsMenu sets the check marks from the current modes; calling it on each
        // request gives a menu that reflects the latest state.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        // Calls onOptionsItemSelected directly instead of clicking a menu view.
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        host.settle();
    }

    private String sharedText() {
        // Takes the next started activity off Robolectric's queue, so each share must be read
        // exactly once and in order.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void contextMenu(int position, String title) {
        // The long press shows an AlertDialog that lists the row's menu items; the first item with
        // a matching title is clicked, and a missing title fails the test.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** A context menu item of the cache's groups, as the host hands it to the screen. */
    private static MenuItem contextItem(int group, int position) {
        // The item's id carries the row position and its group carries the action; the item has no
        // title.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Lets the info fetch run on its background thread until the info dialog shows. */
    private Dialog awaitTrackInfo() throws InterruptedException {
        // Polls up to 1000 times with 10 ms pauses, about ten seconds in all, running the main
        // looper each time so the background fetch can post its result. It returns dialog 2 once
        // that dialog shows and dialog 3 is no longer there.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = shadowOf(activity).getDialogById(2);
            if (shadowOf(activity).getDialogById(3) == null && dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /** Closes the dialog with its OK button. */
    private static void ok(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as an empty string, so tests can assert that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() {
        tap(0);
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shows a
        // toast at each step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
        // The screen's list and the service's list must share one shuffle order, so that both
        // agree on which track comes next.
        assertEquals(adapter.playlist.shuffleOrder, player().getPlaylist().shuffleOrder);

        Menu menu = optionsMenu();
        // The menu reflects the change made through the indicator: shuffle on, and repeat back at
        // off.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        select(R.id.repeat_mode_all);
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylistMode());
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // the modes are kept for the next start
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.dordarix.jefactorymp3.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesRefreshesAndStops() {
        select(R.id.share);
        // With nothing played yet, the share names the list's first track.
        assertEquals("Listening to First track", sharedText());
        tap(2);
        select(R.id.share);
        // For a remote track the share text also carries its URI.
        assertEquals("Listening to Remote track http://localhost:8765/remote_track.mp3", sharedText());

        // Selected without a settle, so the refresh action view can be seen expanded while the
        // work is pending; it collapses once the host settles.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertTrue(!optionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        select(R.id.goto_current_track);
        // At this point the screen reports no current track when asked to go to it.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        select(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void trackInfoShowsTheFilesMetadataOrTheStreamsStatus() throws Exception {
        contextMenu(0, "Track info");
        Dialog info = awaitTrackInfo();
        // For a local asset there is no stream status, so the Shoutcast field is hidden and reads
        // as an empty string.
        assertEquals("First track\n\nFirst track", text(info, R.id.title_text));
        assertEquals("A short tone in the app", text(info, R.id.description_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        ok(info);

        // The stub answers on port 8766 with the given song as the stream's current title.
        try (ShoutcastServer server = new ShoutcastServer(8766, "Song on air")) {
            contextMenu(3, "Track info");
            // Robolectric prepares a managed dialog only when it creates it: the fields it shows
            awaitTrackInfo();
            assertEquals("Live stream\n\nSong on air", activity.trackInfoTitle);
            assertTrue(activity.trackInfoShoutcast.startsWith("Stream is online\nListeners: 0 (0 unique)"));
            // Closes the info dialog so the next request starts from a closed dialog.
            ok(shadowOf(activity).getDialogById(2));
        }
        // a cancel on the progress dialog aborts a fetch from a server that does not answer
        try (ServerSocket silent = new ServerSocket(8766, 1, InetAddress.getLoopbackAddress())) {
            contextMenu(3, "Track info");
            // Dialog 3 is the progress dialog, and cancelling it should drop the running task.
            shadowOf(activity).getDialogById(3).cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.trackInfoTask);
        }
        // After the socket has closed, a short wait and an idle let the aborted fetch end; the
        // info dialog must not have opened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!shadowOf(activity).getDialogById(2).isShowing());
    }

    @Test
    public void anAlarmSoundIsSetOnceThePermissionsAreGranted() {
        // External storage must read as mounted before the screen can write the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Write-settings access starts out denied, so the screen has to send the user to the
        // system settings screen first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as alarm sound");
        // first the system screen where the user lets the app change system settings
        ok(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, so the screen sees the permission when
        // it handles that result.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // then the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Hands the grant back to the screen as the system would after the user accepts.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The alarm ringtone URI is set once both permissions are in place.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        contextMenu(3, "Set as alarm sound");
        // A live stream is refused with a toast instead of being set.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // a device without telephony offers no ringtone
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The context menu is opened again without picking anything, and no item may be titled for
        // ringtones.
        row(0).performLongClick();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            assertTrue(!"Set as ringtone".equals(((MenuItem) items.getItem(i)).getTitle().toString()));
        }
    }

    @Test
    public void aTrackIsSharedFromItsContextMenu() {
        contextMenu(2, "Share");
        // The context menu's share gives the same text as the options menu's share.
        assertEquals("Listening to Remote track http://localhost:8765/remote_track.mp3", sharedText());
    }

    @Test
    public void recreationKeepsTheTrackInfoAndThePlayersPlace() throws Exception {
        // Playback of the second track while the info for the first row is open checks that the
        // screen keeps both across recreation.
        tap(1);
        contextMenu(0, "Track info");
        awaitTrackInfo();
        controller.recreate();
        activity = controller.get();
        host.settle();
        // The new activity restores the open info dialog and its fields from the saved state.
        assertTrue(activity.showingTrackInfo);
        assertEquals("First track\n\nFirst track", activity.trackInfoTitle);
        assertEquals("A short tone in the app", activity.trackInfoDescription);
        // The title comes from the service, which kept playing the second track through the
        // recreation.
        assertEquals("Second track", text(R.id.track_title));
        // the list position, player state and current track were saved on pause
        assertEquals("Playing", activity.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
        // The saved index is 1, the row that was tapped.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
    }

    @Test
    public void theCacheIsOpenedAndKeepsADownloadOffline() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache opens the shared file name, not the screen's own one.
        assertEquals("audio_cache.dat", cache.currentFileName);
        // the screen's own cache file was looked for once, to be merged
        assertTrue(AudioCacheService.isNotFound(activity, "Audio485815_cache.dat"));

        byte[] track;
        try (InputStream in = getClass().getResourceAsStream("/www/remote_track.mp3")) {
            track = in.readAllBytes();
        }
        // Port 8765 on loopback matches the remote track's URI in the playlist, and the server
        // returns the resource bytes with an exact content length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/remote_track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        try {
            String uri = "http://localhost:8765/remote_track.mp3";
            // download and play
            activity.onContextItemSelected(contextItem(11, 2));
            host.settle();
            // The settle covers the whole download, so the file is complete by the time it is
            // checked.
            assertTrue(cache.isCached(uri));
            File file = new File(cache.getFilePath(uri));
            // The stored file must be byte-for-byte as long as what the server sent.
            assertEquals(track.length, file.length());
            assertTrue(player().isPlaying());
            assertEquals("Remote track", player().getCurrentItem().title);

            // remove the offline copy
            activity.onContextItemSelected(contextItem(19, 2));
            // Deletion finishes off the main thread, so the test polls up to 500 times at 10 ms,
            // running the main looper each time so the cache sees the result.
            for (int i = 0; i < 500 && cache.isCached(uri); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(!file.exists());
            assertTrue(!cache.isCached(uri));
        } finally {
            // Stopped in finally so port 8765 is free for any later test, even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
