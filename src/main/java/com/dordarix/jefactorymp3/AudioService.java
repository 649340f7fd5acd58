package com.dordarix.jefactorymp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's folder, remote
 * files and live streams from their urls. Clients bind with the START action to reach it through
 * a ServiceBinder, hand it a list with setPlaylist and start it with the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS actions. At the end of a track it moves on by the list's repeat mode and play
 * order. Every change goes out as a local broadcast with CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.dordarix.jefactorymp3.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service while it runs, so the playlist manager's hooks can reach it.
     */
    private static volatile AudioService running;

    /**
     * Where the next prepared track starts, in milliseconds; used once.
     */
    public int resumePosition;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * The track loaded in the player; null when stopped.
     */
    private AudioItem currentItem;
    /**
     * Set when a passing loss of audio focus paused playback, which then goes on when the focus
     * comes back.
     */
    private boolean autoResume;
    private int playerType;
    /**
     * Id of a list a PLAY request named while another was held; its track index waits until the
     * playlist manager has loaded that list.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reports the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                int position = player.getCurrentPosition();
                if (playlist != null) {
                    playlist.playbackPosition = position;
                }
                send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The playlist manager loaded a list; a running service waiting for it takes it and plays the
     * waiting track.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist, true);
    }

    /**
     * The playlist manager expanded a list anew and gives the expanded list; a running service
     * waiting for a list with its id stops waiting, since the list was built rather than loaded
     * and the activity hands it over itself.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist, false);
    }

    /**
     * The hooks are called on the manager's worker thread; the service acts on the main thread.
     */
    private static void handOver(final Playlist list, final boolean loaded) {
        final AudioService service = running;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (list.id != null && list.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        if (loaded) {
                            service.setPlaylist(list);
                            service.play(service.awaitedIndex);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        stop();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * A PLAY that names a list by id with a load intent, while this service holds another, sends
     * the load intent and plays once onPlaylistLoaded brings that list.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
                awaitedPlaylistId = id;
                awaitedIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                    awaitedPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL) && state != State.Stopped) {
                load();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                if (state != State.Stopped) {
                    load();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index; the paused current track goes on where it was.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (state == State.Paused && playlist.isCurrent(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            start();
        } else {
            playlist.setCurrentIndex(index);
            load();
        }
    }

    /**
     * Prepares the list's current track in a new player; onPrepared starts it. A track that
     * cannot be opened stops playback with an ERROR broadcast.
     */
    private void load() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            fail();
            return;
        }
        setState(State.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void fail() {
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        start();
    }

    private void start() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
        startForeground();
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, 1000);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        handler.removeCallbacks(positionUpdater);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Moves on by the repeat mode and play order, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.END_OF_TRACK)) {
            load();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * A passing loss pauses and marks playback to go on when the focus is back; a lasting loss
     * only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                start();
            }
            autoResume = false;
        } else if (focusChange < 0 && state == State.Playing) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    /**
     * Keeps playback going while the app is in the background.
     */
    private void startForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText()).build());
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list that PLAY, NEXT, PREVIOUS and the end of a track take their tracks from; a track
     * already loaded goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the loaded track comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * True when a prepared track is playing or paused.
     */
    public boolean isMediaLoaded() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * The loaded track's title, or its uri when it has none; the no_track text when nothing is
     * loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Position in the loaded track in milliseconds, or -1 when none is loaded.
     */
    public int getCurrentPosition() {
        return isMediaLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the loaded track in milliseconds, or -1 when it is not known.
     */
    public int getDuration() {
        return isMediaLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isMediaLoaded()) {
            player.seekTo(position);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
