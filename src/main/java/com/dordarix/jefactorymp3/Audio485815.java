/*
 * Shows an audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved as a JSON file by Audio485815_PlaylistManager,
 * whose local broadcasts PlaylistManagerReceiver turns into a new playlist. onStart binds the
 * service and registers three receivers; onStop saves, unbinds and unregisters them, so service
 * updates only reach the UI between the two. Shuffle and repeat modes are kept in
 * SharedPreferences and copied into both the activity's playlist and the service's. Context-menu
 * actions open track-info dialogs, set ringtones after permission prompts, share, and manage the
 * download cache.
 */
package com.dordarix.jefactorymp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport button and as the adapter's track-click and
 * context-menu callback, so all user input ends up in onClick, onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio485815 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {
    /**
     * True while the track-info dialog is up; cleared by the dialog's button or by cancelling it.
     * It is saved across recreation, and if it is still set in onCreate the playlist load is
     * started with a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 each time new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Starts at -1 and is set in onCreate to this class's index in the activity_000_classes array;
     * it stays -1 if no entry matches. It selects the station title used as the fallback share
     * text.
     */
    int stationIndex;
    /**
     * The trackInfo strings are the section texts of the info dialog; onPrepareDialog hides a
     * whole section (heading, divider and text) when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed and reset to -1 by whichever of refreshPlaylistAdapter or onServiceConnected first
     * finds both a playlist and a service.
     */
    private int autoPlayTrack;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a restored activity knows a
     * fetch was under way, and is cleared when the result is shown or the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read from the result path of fetch tasks. A live stream whose uri
     * equals it skips the network fetch and shows the dialog with an empty result; it is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable. When true the playlist goes through the PlaylistManager
     * service: onCreate and onRestart load or expand it, onStop saves it, and the refresh action
     * is offered.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 is played once both a playlist and a bound service exist; onCreate always
     * starts it as false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed from it.
     * showRefreshItem and hideRefreshItem act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed;
     * onCreateOptionsMenu replays it. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from playlistIsExpandable, so only
     * managed playlists can be refreshed.
     */
    private boolean needRefreshAction;
    /**
     * The pending permission flow spans dialogs, a system settings screen and a permission result.
     * This field holds the request code (1, 2 or 3) and the next one holds the track position; -1
     * in both means nothing is pending.
     */
    private int permissionRequestTrack;
    private int permissionRequestAction;
    /**
     * The activity's own playlist. It can be a different instance from the service's playlist;
     * isSameAs decides whether they describe the same list.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected; null until then and after onDestroy, so every
     * use checks it first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrackAt
     * binds anew when it is false.
     */
    private boolean serviceBound;
    /**
     * Set when cacheConnection connects. While it is null, cache actions fall back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean isAudioCacheBound;
    /**
     * Set from the bind in onStart until onStop unbinds, whether or not the connection arrived.
     */
    private boolean cacheBindRequested;
    private AudioCacheInterface audioCacheServiceReceiverTask;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * once, onStop unregisters it and nulls it so the next onStart registers again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it so it does not touch the activity after it
     * stops.
     */
    private CacheStatusTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Cached views are looked up lazily on first use; onStop nulls trackTitleView and seekBar so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text written to the title view by setTrackTitleText. It is saved across recreation and
     * compared with the no_track string to decide whether a new now-playing text may replace it.
     */
    private String statusText;
    private PodcastPlaybackMode playerType;
    /**
     * One Toast reused for every short message, so a new message replaces the text on screen
     * instead of queuing behind the previous toast.
     */
    private Toast toast;
    /**
     * Both colours are worked out by applyToolbarTheme: accentColor tints transport buttons and
     * text, iconColor tints the shuffle and repeat indicators and can differ when the toolbar
     * theme sets its own icon colour.
     */
    private int accentColor;
    private int iconColor;
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    /**
     * Visibility the blinking time view gets on the next blink tick; flipped on every tick.
     */
    private boolean progressVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; fetch
     * results are posted through it so dialogs are shown and removed on that thread.
     */
    private final Handler uiHandler;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;
    private static boolean enabledByDefault;
    /**
     * Guards against a second bindService while one is still pending; reset in onStop after
     * unbinding.
     */
    private boolean serviceStartRequested;
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Builds the text shared for one track and returns it wrapped in the listening_to format
     * string. A null item or one with neither title nor uri is formatted with an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // A parenthesised suffix is added only when at least one of artist, album and year
                // is set, with commas only between present parts. Example: title "Song", artist
                // "A", no album, year "1999" gives "Song (A, 1999)"; only an album "B" gives "Song
                // (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Remote items also carry their uri so the recipient can open the stream: "Song
                // (A)" becomes "Song (A) http-uri". Local items share only the title text.
                boolean hasStreamTitle = item.isRemote();
                if (hasStreamTitle) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    text = title + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the uri alone is used, and with neither the text stays empty.
                boolean hasStreamTitle = false;
                String currentStream = item.uri;
                if (currentStream != null && currentStream.length() > 0) {
                    hasStreamTitle = true;
                }
                if (hasStreamTitle) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Runs the storage-permission step of the ringtone flow. If the write permission is already
     * granted it acts at once, mapping actionId 1, 2 and 3 to ringtone, notification and alarm;
     * otherwise it requests the permission with actionId as request code, so
     * onRequestPermissionsResult can pick the type, optionally after a rationale dialog.
     */
    private void requestPermissionForTrack(int actionId, int trackPosition) {
        // Note the order: the request code goes into permissionRequestTrack and the track position
        // into permissionRequestAction, which is the field onRequestPermissionsResult reads as the
        // position.
        permissionRequestTrack = actionId;
        permissionRequestAction = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission again
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Positive button: request again, reusing the stored
                                        // request code so the result maps back to the same
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio485815.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestTrack);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other button clears the pending request, so a later
                                        // permission result cannot act on a stale position.
                                        permissionRequestTrack = -1;
                                        permissionRequestAction = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale without a button clears the pending
                                // request the same way.
                                permissionRequestTrack = -1;
                                permissionRequestAction = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionId);
            }
        } else {
            // Permission previously granted
            switch (actionId) {
                case RINGTONE_REQUEST:
                    setRingtoneForItem(trackPosition,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST:
                    setRingtoneForItem(trackPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST:
                    setRingtoneForItem(trackPosition,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The granted path finishes synchronously, so the pending request is cleared here
            // rather than in onRequestPermissionsResult.
            permissionRequestTrack = -1;
            permissionRequestAction = -1;
        }
    }
    /**
     * Asks the PlaylistManager service to read the playlist JSON file, passing maxMillis as its
     * MAX_AGE_MILLISECS extra. Callers pass 86400000 (24 hours) normally and 0 when track info is
     * showing. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter starts an expansion from resources.
     */
    private void startPlaylistLoad(long maxMillis) {
        Intent playlistReadIntent = new Intent("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.action.LOAD", null, this,
            Audio485815_PlaylistManager.class);
        playlistReadIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.FILENAME", "Audio485815_playlist.json");
        playlistReadIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(playlistReadIntent);
    }
    /**
     * Result target of every info task; may be called with null, DataResult.empty() or a real
     * result. Clearing the task and pending item first means onSaveInstanceState no longer records
     * a fetch in progress; the dialog work is posted to uiHandler so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item,
            final DataResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // creates it afresh and starts a new fetch from onPrepareDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String nl = System.getProperty("line.separator");
                    // Compared by identity with DataResult.empty(), so only a real result adds the
                    // song title and the listener statistics.
                    if (result != null &&
                            result != DataResult.empty()) {
                        String title = result.getSongTitle();
                        if (title.length() > 0) {
                            // Example: item title "Live FM" and song title "Song X" give "Live
                            // FM", a blank line, then "Song X"; an empty song title leaves just
                            // "Live FM".
                            title = item.title + nl + nl + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // For a live stream, a non-zero status counts as online and selects the
                        // online status string; the listener, peak, maximum and bitrate lines
                        // follow, one per line. A file's result has no station block.
                        final boolean onlineStation = (result.status != 0);
                        trackInfoShoutcast = !item.type.isLiveStream() ? "" : getString(onlineStation ?
                        R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + nl + 
                            getString(
                                R.string.metadata_current_listeners, 
                                result.currentListeners,
                                result.uniqueListeners)
                            + nl +
                            getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners)
                            + nl +
                            getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners)
                            + nl +
                            getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden; only title, station status and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog runs as part of this call and copies the fields set above
                    // into the dialog's views.
                    showDialog(DIALOG_TRACK_INFO); 
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * SHUFFLE only changes the tint to the accent colour and keeps whatever drawable is set;
     * SEQUENTIAL and any other mode fall into the first case, which restores the shuffle drawable
     * and the plain icon colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) this
            .findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }
    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, then updates the indicator, stores the mode name under PLAYLIST_MODE
     * with a synchronous commit, and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        Playlist oldPlaylist = playlist;
        if (oldPlaylist != null) {
            playlist.playlistMode = mode;
            if (playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.playlistMode = mode;
            if (newPlaylist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // Reusing the activity's shuffle order keeps both lists in the same random order.
                // Example: an old order of 10 entries is copied onto a service list of 10 items or
                // an empty one; a service list of 12 items is shuffled anew instead.
                if (oldPlaylist != null &&
                        oldPlaylist.shuffleOrder != null && 
                        // Only reuse the shuffle order if the track count still matches
                        (newPlaylist.items == null ||
                            newPlaylist.items.size() == 0 ||
                            oldPlaylist.shuffleOrder.size() == newPlaylist.items.size())) {
                    newPlaylist.shuffleOrder = new ArrayList<>
                        (oldPlaylist.shuffleOrder);
                } else {
                    newPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SETTING, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Negative positions are ignored; any other position goes straight to playTrackAt, which also
     * handles items the adapter cannot find.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }
    /**
     * OFF and unknown modes show the plain repeat icon in the icon colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) this
            .findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }
    /**
     * Each menu item uses its group id to choose the action and the track position as its item id,
     * which is how onContextItemSelected gets the position back. An invalid position adds nothing;
     * the track-info item needs a real item, and the ringtone item also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_START, position, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(GROUP_NOTIFICATION, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(GROUP_ALARM, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(GROUP_SHARE, position, 0,
                R.string.audio_context_menu_share);
        }
    }
    /**
     * Order: the service first so playback follows the new mode at once, then the in-memory
     * playlist, the indicator, and finally the REPEAT_MODE preference, so getRepeatMode returns
     * the new mode from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Pass it to the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Also save it in memory
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update indicator
        updateRepeatIndicator(mode);
        // Save for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SETTING, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Builds and shows a message dialog with a positive and a cancel button. Callers' listeners
     * tell the buttons apart by the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE) and must
     * reset the pending permission fields on anything but positive; cancelListener covers
     * dismissal with no button at all.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                listener);
        // The cancel button reports to the same listener
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    /**
     * Pause shows only when playback is on and the service is playing this activity's own
     * playlist; otherwise play shows. Exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing &&
                isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) this
                .findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this
                .findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Returns false for a null uri, so a live stream with no uri never starts a network fetch and
     * goes straight to an empty result.
     */
    private boolean isDifferentFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * First step of the ringtone flow on systems that gate system settings. After the rationale
     * the positive button opens the system's write-settings screen for this package; the outcome
     * comes back in onActivityResult under MANAGE_SETTINGS_REQUEST, which has the same value, 50,
     * as SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(
            int actionId,
            int trackPosition) {
        permissionRequestTrack = actionId;
        permissionRequestAction = trackPosition;
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dordarix.jefactorymp3"));
                            startActivityForResult(intent,
                                MANAGE_SETTINGS_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestTrack = -1;
                            permissionRequestAction = -1;
                            break;

                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestTrack = -1;
                    permissionRequestAction = -1;
                }
            });
    }
    /**
     * Null or empty messages are dropped; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and telephony is present when a phone ringtone is
     * wanted; each failed check shows a long toast and returns. On success it hands item, playlist
     * folder and type to SetRingtoneService, whose outcome arrives at SetRingtoneReceiver.
     */
    private void setRingtoneForItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeLabel throws for any type other than the three
                        // RingtoneManager types, so callers must pass one of them.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dordarix.jefactorymp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dordarix.jefactorymp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dordarix.jefactorymp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(type)),
            Toast.LENGTH_LONG).show();
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485815_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Dispatches transport and indicator clicks by view id. Play, pause and stop only send intents
     * when the service is bound; without it the click does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Handing over the activity's playlist and clearing the resume position makes the
                // service start the selected track from the beginning; the index is the playlist's
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.dordarix.jefactorymp3.extra.TRACK_INDEX",
                    playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dordarix.jefactorymp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist the service moves to the previous track;
            // otherwise only the activity's current index moves and the list is redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
                // recyclerView is assigned in onCreate before any click can arrive, so it is not
                // checked here.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                        .makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                        .makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle; any mode other than SHUFFLE counts as sequential.
            Playlist.PlaylistMode mode = getShuffleMode();
            switch (mode) {
                default:
                case SEQUENTIAL:
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                    break;

                case SHUFFLE:
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                    break;

            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;

            }
        }
    }
    /**
     * An accentColor of -1 asks for the toolbar theme's text colour; if the theme attribute is
     * absent, this.accentColor keeps its earlier value. iconColor starts as the accent colour and
     * is replaced by the toolbar theme's icon colour when one is set. Transport buttons and time
     * and title text take the accent colour, the indicators the icon colour.
     */
    private void applyToolbarTheme(int accentColor) {
        // If accent is auto color, use theme (light or dark) default primary
        // text color
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor; 
        }
        this.iconColor = this.accentColor;
        // If toolbar theme overrides icon color, use that instead
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this,
                toolbarTheme), this.accentColor);
        }
        // Buttons
        ImageView view = (ImageView) this
            .findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Title
        TextView textView = (TextView) this
            .findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        // Time
        textView = (TextView) this
            .findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        // Prev/Next icons
        view = (ImageView) this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators
        view = (ImageView) this
            .findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Duration
        textView = (TextView) this
            .findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }
    /**
     * Sets up the views and state, then chooses how to get the playlist: direct build from
     * resource arrays, a PlaylistManager load, or waiting for a load or expansion already in
     * progress. Service binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio485815_activity_title);
        ViewStub viewStub = (ViewStub) this
            .findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout file, which
            // onToolbarSwatchReady looks up to colour the bar.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // Hide it
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this
                .findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this
                .findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) this
            .findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) this
            .findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows never change the list's own size, so RecyclerView can skip relayout of the list
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new
            LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this activity's index by comparing the full class name with the package name plus
        // "." plus each array entry; example: entry "Audio485815" matches class name
        // com.dordarix.jefactorymp3.Audio485815.
        if (stationIndex == -1) {
            int index = -1;
            Resources res = this.getResources();
            String[] activityClassNames = res.getStringArray(
                    R.array.activity_000_classes);
            String className = this
                .getClass().getName();
            String packageName = this
                .getPackageName() + ".";
            for(int ii = 0, len = activityClassNames.length; 
                    ii < len; ii++) { 
                if (className.equals(packageName +
                        activityClassNames[ii])) {
                    index = ii;
                    break;
                } 
            } 
            stationIndex = index;
        }
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote under the same keys. A restored pending item
        // counts as track info being wanted, which later shortens the playlist load's maximum age
        // to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState
                .getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState
                .getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState
                .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            statusText = savedInstanceState
                .getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // Only starts new playlist work when the manager is idle; otherwise a broadcast from the
        // work already running delivers the playlist.
        if (!Audio485815_PlaylistManager.isLoadingOrExpanding(Audio485815.this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age passed for the saved playlist file.
                long maxMillis = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxMillis = 0;
                }
                this.startPlaylistLoad(maxMillis);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four track
                // arrays with the persisted shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new
                    Playlist.PlaylistExpander(this);
                expander.path = "Audio485815/playlist_917393_683406_485815";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources res = getResources();
                expander.setTracks(
                    res.getStringArray(R.array.Audio485815_track_files),
                    res.getStringArray(R.array.Audio485815_track_titles),
                    res.getStringArray(R.array.Audio485815_track_descriptions),
                    res.getStringArray(R.array.Audio485815_track_types));
                expander.kind = Playlist.Kind.AUTOMATIC;
                expander.playlistMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // After a recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }
            // Shows refresh progress for an expansion already running, deferred through
            // progressWhenReady if the menu does not exist yet.
            if (Audio485815_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Makes the volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this
            .findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this
            .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts with automatic colours; onToolbarSwatchReady can override them later with the
        // toolbar palette.
        applyToolbarTheme(-1);
    }
    /**
     * The share item is forced into the toolbar when showShareAction is set, otherwise removed.
     * The refresh item survives only for managed playlists, and a progress request made earlier is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout once the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this
            .findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled are consumed here; everything else, including the two shuffle items,
     * is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position before expanding again, so refreshPlaylistAdapter can
                // scroll back to it when the new playlist arrives.
                savePlaylistState();
                expandPlaylistFromResources();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the stream uri for remote items; without loaded media it uses
                // the activity's current track; if both give nothing, the station title.
                String shareTitle = "";
                if (audioService != null &&
                        audioService.isMediaLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            if (shareTitle.length() > 0) {
                                shareTitle += " ";
                            }
                            shareTitle += playingItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem =
                            playlist.getCurrentItem();
                        shareTitle = buildNowPlayingText(currentItem);
                    }
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this,
                            stationIndex));
                }
                // Sent as plain text straight to startActivity, so the system picks or asks for
                // the receiving app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;

        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position, player state and current track whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, copies the trackInfo fields into the inflated view. For the progress
     * dialog it starts the fetch, so each showDialog of the progress dialog starts exactly one
     * task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title falls back to the track_has_no_title string.
                        title.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                    // Each section hides its heading, divider and text together with GONE, so an
                    // empty section takes no space in the dialog.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out its
                                // content; scrolling before layout has no content height to move
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = 
                    pendingTrackInfoItem;
                if (item != null) {
                    if (item.type
                            .isLiveStream()) {
                        // Live streams query the stream's status page with a ShoutcastInfoTask,
                        // unless the uri matches lastBadHtml, in which case the dialog is shown at
                        // once with an empty result.
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.ResultTarget target =
                                new TrackInfoTask.ResultTarget() {
                                    @Override
                                    public void onResult(
                                            DataResult result) {
                                        showTrackInfo(item,
                                            result);
                                    }
                                };
                            ShoutcastInfoTask task =
                                new ShoutcastInfoTask(target);
                            trackInfoTask = task;
                            // The result arrives through target.onResult, which calls
                            // showTrackInfo and so removes this progress dialog.
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item,
                                DataResult.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.ResultTarget target =
                            new TrackInfoTask.ResultTarget() {
                            @Override
                            public void onResult(
                                    DataResult result) {
                                showTrackInfo(item,
                                    result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task =
                                new AssetInfoTask(target);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset uris are relative to the playlist folder; example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3", while a null or
                                // empty folder opens "a.mp3" as is.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder +
                                        "/" + assetPath;
                                }
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException eIO) {
                                // A missing or unreadable asset still shows the dialog, without
                                // metadata, after clearing the task state.
                                eIO.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                // Show the dialog without metadata
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item,
                                                DataResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remaining items are read from their uri by a RemoteInfoTask.
                            RemoteInfoTask task =
                                new RemoteInfoTask(target);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed; the removal is posted
                    // so it runs after the current showDialog call finishes.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;

        }
    }

    /**
     * Each time the menu opens, ticks the shuffle and repeat radio items that match the persisted
     * modes, so the menu agrees with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int id = mode == Playlist.PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code picks the ringtone type and permissionRequestAction supplies the track
     * position. A cancelled request arrives with empty results and does nothing. The pending
     * fields are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestAction,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestAction,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(permissionRequestAction,
                        RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        permissionRequestTrack = -1;
        permissionRequestAction = -1;
    }

    /**
     * Only managed playlists are refreshed after a restart: an EXPANDED status rebuilds from
     * resources, a SAVED status loads the file if it is at most 24 hours old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio485815_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being kept across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The pending item is written only when present, so
     * a restore without it yields null; the dialog scroll offset is read live from the dialog and
     * saved only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            savedInstanceState.putParcelable(
                "GettingTrackInfo", item);
        }
        savedInstanceState.putString(
            "LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                    scrollView.getScrollY();
                savedInstanceState
                    .putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState
            .putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState
            .putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState
            .putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState
            .putString("TrackInfoYear", trackInfoYear);
        savedInstanceState
            .putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString(
            "TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean(
            "NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString(
            "StatusText", statusText);
    }

    /**
     * Creates the two managed dialogs. Because both are removed rather than dismissed when done,
     * this runs again before each new showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater
                    .from
                        (this);
                // The dialog's content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can find its sections and scroll view.
                trackInfoView = inflater
                    .inflate(
                        R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                    .setView(
                        trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the button and a cancel end the showing state, so the
                                // dialog is not considered open after recreation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(
                    this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog; with no task running, the
                // cancel only dismisses it.
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        } 
                    });
                return dialog;
            }
            default:
                break;

        }
        return super.onCreateDialog(id);
    }

    /**
     * Binds to AudioService with its START action, letting the bind create the service, and
     * registers the receivers through LocalBroadcastManager, so only broadcasts sent inside this
     * process arrive. The closing updatePlayerUi shows the current or idle player state until
     * onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // The extra flag keeps a bind still in progress from being requested twice when onStart
        // runs again before the connection arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent(
                "com.dordarix.jefactorymp3.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.dordarix.jefactorymp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dordarix.jefactorymp3.broadcast.STATE_CHANGED");
            intentFilter
                .addAction("com.dordarix.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                .addAction("com.dordarix.jefactorymp3.broadcast.POSITION_CHANGED");
            intentFilter
                .addAction("com.dordarix.jefactorymp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dordarix.jefactorymp3.broadcast.ERROR");
            // The filters include CATEGORY_DEFAULT, so broadcasts carrying other categories do not
            // match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                    .registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dordarix.jefactorymp3.SetRingtoneService.RINGTONE_SET");
            intentFilter
                .addAction("com.dordarix.jefactorymp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                    .registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                .addAction("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                .addAction("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                .addAction("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                    .registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart in reverse: saves a managed playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers, forgets cached views
     * and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable &&
                !Audio485815_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind whose connection has not arrived yet, or was lost, is still held.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            isAudioCacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A toolbarColor of -1 leaves the controls' background alone; the accent colour goes through
     * applyToolbarTheme, where -1 again means automatic.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
            int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) this
                .findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, continue with the storage-permission step; otherwise drop the request.
     * MANAGE_SETTINGS_REQUEST has the same value, so its result lands in this case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (permissionRequestTrack != -1 &&
                            permissionRequestAction != -1) {
                        requestPermissionForTrack(permissionRequestTrack,
                            permissionRequestAction);
                    }
                } else {
                    permissionRequestTrack = -1;
                    permissionRequestAction = -1;
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode,
            data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu and the group id selects
     * the action; an id of -1 is not one of these items and goes to the superclass. Groups that
     * finish without acting still return true, except those reaching the default case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == GROUP_START) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Only records the item; showing the progress dialog makes onPrepareDialog
                    // start the matching fetch.
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case GROUP_RINGTONE:
                // Ringtone, notification and alarm share one two-step flow: system write-settings
                // first when it is not yet granted, then storage permission, and finally
                // SetRingtoneService.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestPermissionForTrack(RINGTONE_REQUEST,
                            position);
                    } else {
                        requestWriteSettingsPermission(
                            RINGTONE_REQUEST, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestPermissionForTrack(NOTIFICATION_REQUEST,
                            position);
                    } else {
                        requestWriteSettingsPermission(
                            NOTIFICATION_REQUEST, position);
                    }
                }
                break;
            case GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestPermissionForTrack(ALARM_REQUEST,
                            position);
                    } else {
                        requestWriteSettingsPermission(
                            ALARM_REQUEST, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareTitle = buildNowPlayingText(audioItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(
                                    R.string.listening_to,
                                    ActivityTitles.getTitle(this,
                                        stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GPLAY_GROUP_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, since
                        // PendingIntents with the same code and matching intents would be reused
                        // and carry the older extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dordarix.jefactorymp3.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.dordarix.jefactorymp3.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dordarix.jefactorymp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dordarix.jefactorymp3.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dordarix.jefactorymp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio485815_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dordarix.jefactorymp3.extra.TITLE", title);
                        }
                        // The play intent carries a load intent as well, so the service can load
                        // this playlist file before playing if it does not hold the list when the
                        // download finishes.
                        Intent loadIntent = Audio485815_PlaylistManager.createLoadIntent(this,
                            "Audio485815_playlist.json");
                        playIntent.putExtra("com.dordarix.jefactorymp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Either the bound cache service downloads the track and fires
                        // autoPlayIntent when done, or a DOWNLOAD intent carries the same
                        // PendingIntent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dordarix.jefactorymp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dordarix.jefactorymp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dordarix.jefactorymp3.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case GPLAY_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dordarix.jefactorymp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dordarix.jefactorymp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case GPLAY_GROUP_ABORT:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        // Only a queued or downloading track can be aborted; the CANCEL intent
                        // names the uri, the time of the request and the cache file, and is sent
                        // by the cache service's own context.
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dordarix.jefactorymp3.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.dordarix.jefactorymp3.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.dordarix.jefactorymp3.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFileName);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case GPLAY_GROUP_PLAY:
            case GPLAY_GROUP_REPLAY: {
                playTrackAt(position);
                return true;
            }
            case GPLAY_GROUP_PAUSE:
                // Pause and stop act only when the service plays this same playlist and the chosen
                // row is its current track; auto-resume is turned off so the service does not
                // restart the track by itself.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case GPLAY_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case GPLAY_GROUP_RESET:
                // Reset sets the saved position of the track to 0; for the track the service is
                // currently playing it also seeks to the start. The list is redrawn when something
                // changed so the row loses its progress.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GPLAY_GROUP_REMOVE_OFFLINE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Removes the offline copy through the bound cache service, or through a
                        // DELETE intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dordarix.jefactorymp3.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into player UI changes. Broadcasts are ignored while the service
     * plays some other playlist, so another list's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dordarix.jefactorymp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent
                    .getStringExtra("com.dordarix.jefactorymp3.extra.STATE");
                int playerType = intent
                    .getIntExtra("com.dordarix.jefactorymp3.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a State name.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Preparing: the title shows the now-playing text, the pause button appears,
                    // blinking stops and progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressAnimation();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressAnimation();
                        // A stopped player clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressAnimation();
                        break;
                    }
                    // Paused keeps the position visible but blinks the time view until playing,
                    // preparing or stopping again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;

                }
                // Every state change redraws the list so row icons follow the player state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dordarix.jefactorymp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updatePlayerUi has found the seek bar.
                if (seekBar != null) {
                    int pos = intent
                        .getIntExtra("com.dordarix.jefactorymp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.dordarix.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String text = intent.getStringExtra(
                        "com.dordarix.jefactorymp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the player is stopped and
                // the title shows some other message, the new text is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean otherMessages = false;
                    if (audioService != null &&
                            audioService.getState() ==
                            AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        otherMessages = true;
                    }
                    if (otherMessages) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.dordarix.jefactorymp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dordarix.jefactorymp3.broadcast.ERROR".equals(action)) {
                // Errors replace the title text, so they stay visible until the next now-playing
                // change.
                String error = intent
                    .getStringExtra("com.dordarix.jefactorymp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dordarix.jefactorymp3.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
            } else if ("com.dordarix.jefactorymp3.SetRingtoneService.ERROR"
                .equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the PlaylistManager service's load, expand and save work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when no service is bound or the
                // service holds a different list, false when it still holds this one. Only in the
                // false case is the new list handed to the service.
                boolean unreferenced = 
                    (audioService == null ||
                    (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newList =
                    Audio485815_PlaylistManager
                        .getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The loaded file's modes are overridden by the persisted ones, so the user's
                    // current shuffle and repeat choices survive a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves straight away so the file matches the list now on screen.
                    savePlaylist();
                    if (!unreferenced) {
                        audioService
                            .setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.State.Paused) {
                            // A paused service playing this list gets its time view blinking again
                            // after the reload.
                            startBlinking();
                        }
                    }
                }
            } else if ("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved playlist: rebuild from resources, which also saves the result.
                expandPlaylistFromResources();
            } else if ("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same handling as PLAYLIST_LOADED, minus the save, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean unreferenced = (audioService == null ||
                    (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newList =
                    Audio485815_PlaylistManager
                        .getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (!unreferenced) {
                        audioService
                            .setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                    "com.dordarix.jefactorymp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a status name it does not know; only an expansion error
                    // changes the UI, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        break;
                        case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records in line with the files on storage and with the
     * service's playback state; its activity field must be set before execute. It returns whether
     * anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio485815 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, because existing files only need to be read
                // here.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service plays a different list, current is AudioItem.empty() so no
                    // row of this list counts as the playing one.
                    if (sameList) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            if (current != null && audioItem.uri != null && current.uri != null) {
                                // Uris are normalised and compared ignoring case, so two spellings
                                // of one address still match the playing item.
                                isCurrent = AudioItem.normalizeUri(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file is gone loses the
                                    // flag; a record with status DOWNLOADED but no flag gets the
                                    // flag when the file exists, or drops to NONE when it does
                                    // not.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading only when the network state
                                // allows downloads and the item is downloadable and not a live
                                // stream.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and is left as it is in
                            // any other state.
                            if (sameList && isCurrent) {
                                CacheItem.Status playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file reconciliation runs.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The two mode keys are stored in the shared file returned by getPrefs, while position, state
     * and track live in the activity's own getPreferences file.
     */
    private static final String PLAYLIST_MODE_SETTING =
        "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING =
        "REPEAT_MODE";
    private static final String POSITION_SETTING =
        "listIndex";
    private static final String STATE_SETTING =
        "playerState";
    private static final String TRACK_SETTING =
        "currentTrack";
    /**
     * These three request codes also serve as action ids in requestPermissionForTrack and in
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int SETTINGS_REQUEST = 50;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * GROUP_START is kept apart from the ringtone, share and GPLAY groups so onContextItemSelected
     * can tell the track-info item from the others.
     */
    private static final int GROUP_START = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GPLAY_GROUP_CACHED =
        11;
    private static final int GPLAY_GROUP_CACHE =
        12;
    private static final int GPLAY_GROUP_ABORT =
        13;
    private static final int GPLAY_GROUP_PLAY =
        14;
    private static final int GPLAY_GROUP_REPLAY =
        15;
    private static final int GPLAY_GROUP_PAUSE =
        16;
    private static final int GPLAY_GROUP_STOP =
        17;
    private static final int GPLAY_GROUP_RESET =
        18;
    private static final int GPLAY_GROUP_REMOVE_OFFLINE =
        19;

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int label = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                    type);
        }
        return this.getString(label);
    }
    /**
     * statusText is updated even when the title view cannot be found, so saving state and the
     * placeholder checks still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Sets a playlist built without tracks as the manager's current playlist, then sends the track
     * arrays as resource ids in an EXPAND intent that also asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED, which stops the spinner shown here.
     */
    private void expandPlaylistFromResources() {
        Intent playlistExpandIntent = new Intent("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio485815_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio485815/playlist_917393_683406_485815";
        expander.kind = Playlist.Kind.AUTOMATIC;
        expander.playlistMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio485815_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistExpandIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio485815_track_files);
        playlistExpandIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio485815_track_titles);
        playlistExpandIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio485815_track_descriptions);
        playlistExpandIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio485815_track_types);
        playlistExpandIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.FILENAME", "Audio485815_playlist.json");
        playlistExpandIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);
        showRefreshItem();
    }
    /**
     * Creates the adapter on first use or gives it the new playlist, scrolls to the saved list
     * position (0 if none), then plays a requested track. Example: autoPlayTrack 3 with the
     * service stopped, or paused on another list, plays track 3 and resets the request to -1.
     * Without a playlist or a service nothing plays yet, and onServiceConnected tries again.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView
                .setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist));
        } else {
            final AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt(POSITION_SETTING, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    this.playTrackAt(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    this.playTrackAt(0);
                }
            } else {
                // No auto-play request: return without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * A named file rather than the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dordarix.jefactorymp3.AudioActivity",
            Context.MODE_PRIVATE);
    }
    /**
     * Reads the persisted repeat mode, defaulting to OFF; valueOf throws if the stored text is not
     * a mode name. The playlist, service and OFF fallbacks apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String setting = prefs.getString(
                REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(setting);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String setting = prefs.getString(
                PLAYLIST_MODE_SETTING, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(
                setting);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Stores the first fully visible row, the player state and the current track index. Example: a
     * list with no fully visible row reports -1, which is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = (position == -1 ? 0 : position);
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings
                    .edit();
                if (editor != null) {
                    editor.putInt(POSITION_SETTING,
                        position);
                    if (playlist != null) {
                        editor.putString(
                        STATE_SETTING,
                            playlist
                                .playerState.name());
                        editor.putInt(TRACK_SETTING,
                        playlist
                            .getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when a service is bound and its playlist describes the same list as the
     * activity's; many UI paths act on the service only under this condition.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Below Android 6.0 (API 23) no such grant exists, so writing settings is always allowed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }
    /**
     * A missing TelephonyManager counts as telephony present; otherwise a phone type of NONE means
     * the device cannot take calls, so phone ringtones are refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        boolean has = true;
        if (telephony != null) {
            // No telephony?
            has = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return has;
    }
    /**
     * Without the menu item yet, the request is recorded in progressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat
                .expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Always clears the deferred request so a later onCreateOptionsMenu does not start progress
     * again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat
                .collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    /**
     * Re-finds the seek bar and fills the player from the service when it plays this playlist, or
     * resets everything to the idle state with the no_track title. A position or duration of -1 is
     * shown as "0:00".
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isMediaLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces only the placeholder or an empty title, so an
                    // error shown in the title is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String timeStr = "0:00";
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);
                    int duration = audioService.getDuration();
                    timeStr = "0:00";
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeStr);
                    // Starts the once-per-second position updater only while playing; it stops
                    // rescheduling itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromTouch) {
                        // fromTouch filters out setProgress calls from the updater and broadcasts,
                        // so only a user drag seeks; a drag while the service plays another list
                        // only moves the time text.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(
                                    progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopProgressAnimation();
                // The idle path redraws the list so no row keeps showing playing state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Puts the playlist in the manager's static current-playlist slot before starting the service,
     * whose intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.dordarix.jefactorymp3.Audio485815.PlaylistManager.action.SAVE", null,
            this, Audio485815_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.dordarix.jefactorymp3.PlaylistManager.extra.FILENAME", "Audio485815_playlist.json");
        Audio485815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }
    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }
    /**
     * Makes position the current index, looks the item up through the adapter's playlist and does
     * nothing more when it is missing or no service is bound. Otherwise the service gets this
     * playlist and a PLAY intent for the index, and the player UI is refreshed, or a bind is
     * started first when the service is not yet bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioListAdapter adapter =
            (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
            playIntent.putExtra("com.dordarix.jefactorymp3.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forgets the title view so the next title update looks it up again.
            trackTitleView = null;
            if (serviceBound) {
                updatePlayerUi();
            } else {
                serviceStartRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    // Brings the service's playlist in line with a newly loaded one,
    // keeping the playing track selected
    private void syncServicePlaylist(Playlist newList) {
        // Two lists count as equal when they are the same instance or ten fields match. If the
        // activity's list differs from the service's, the new list is accepted only when it
        // describes the service's list, and its current index is moved to the track the service is
        // playing. Example: the service plays "x.mp3", which sits at index 4 in the new list, so
        // the new list's current index becomes 4.
        if (audioService != null && newList != null) {
            Playlist currentAudioList = audioService.getPlaylist();
            if (currentAudioList != null) {
                Playlist.prepare();
                Playlist ownList = this.playlist;
                boolean equal = true;
                if (ownList != currentAudioList) {
                    if (ownList != null) {
                        if (!ObjectUtils.equal(currentAudioList.kind, ownList.kind)
                                || !ObjectUtils.equal(currentAudioList.id, ownList.id)
                                || !ObjectUtils.equal(currentAudioList.source, ownList.source)
                                || !ObjectUtils.equal(currentAudioList.folder, ownList.folder)
                                || !ObjectUtils.equal(currentAudioList.playlistMode, ownList.playlistMode)
                                || !ObjectUtils.equal(currentAudioList.name, ownList.name)
                                || !ObjectUtils.equal(currentAudioList.repeatMode, ownList.repeatMode)
                                || !ObjectUtils.equal(currentAudioList.version, ownList.version)
                                || !ObjectUtils.equal(currentAudioList.items, ownList.items)
                                || !ObjectUtils.equal(currentAudioList.shuffleOrder, ownList.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!currentAudioList.isSameAs(newList)) {
                        // The service plays a different list; it keeps that list and this one is
                        // not handed over.
                        return;
                    }
                    int index = currentAudioList.getCurrentIndex();
                    // The service list's index is kept while its item still matches the service's
                    // current item; otherwise the new list is searched first by item equality,
                    // then by uri ignoring case.
                    if (index == -1 ||
                            !AudioItem.isSame(currentAudioList.getItem(index),
                                audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newList.items != null) {
                                for (int i = 0, n = newList.items.size(); i < n; i++) {
                                    if (currentItem.equals(newList.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newList.items != null && uri != null) {
                                    for (int i = 0, n = newList.items.size(); i < n; i++) {
                                        if (uri.equalsIgnoreCase(newList.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state into the new list before the service adopts
                // it.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }
    /**
     * False when the cache service is not bound or the path is empty; otherwise checks that the
     * file at the cache service's local path for it exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }
    /**
     * Updates the seek bar and time once per second; it reschedules itself only while the service
     * is playing, so one pass after a stop is the last. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int pos = service.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(
                                pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(
                            progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // Starts blinking the current time while paused
    private void startBlinking() {
        // The running flag keeps a second start from posting the blink runnable twice.
        if (blinkAnimator != null) {
            PeriodicRunner runner = blinkAnimator;
            if (!runner.running) {
                runner.handler.postDelayed(runner.runnable, runner.interval);
                runner.running = true;
            }
        }
    }
    /**
     * Stops blinking and forces the time view visible, so it is never left hidden halfway through
     * a blink. When the time view has not been looked up yet, nothing is stopped.
     */
    private void stopProgressAnimation() {
        if (blinkAnimator != null &&
                currentTimeView != null) {
            PeriodicRunner runner = blinkAnimator;
            runner.handler.removeCallbacks(runner.runnable);
            runner.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * On connect, adopts the service's playlist instance when it describes the same list, so both
     * share one current index and state, or hands the activity's playlist to an empty service. It
     * then plays any requested track and refreshes the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Start blinking of time indicator
                final AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null &&
                    currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService
                            .resumePosition = 0;
                        audioService
                            .setAutoResume(false);
                        // Update the adapter
                        AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(
                                currentPlaylist);
                        }
                    }
                } else {
                    audioService
                        .setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService
                        .setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, makes the service use "audio_cache.dat" as the shared cache: another open cache
     * file is saved and closed first, and an unnamed cache is opened with the second argument
     * true. It then asks AudioCacheLoader to merge this activity's own cache file into the shared
     * one and delete it, unless that was already done.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            isAudioCacheBound = true;
            AudioCacheService service = audioCacheService;
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                if (service.cacheMap != null) {
                    if (!fileName.equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.setCurrentFile(fileName, true);
                        } else {
                            service.saveCache(service.currentFileName);
                            service.setCurrentFile("", false);
                            service.setCurrentFile(fileName, false);
                        }
                    }
                } else {
                    service.setCurrentFile(fileName, false);
                }
            }
            // Merge the activity's own cache file into the shared one
            String ownFileName = "Audio485815_cache.dat";
            if (ownFileName.length() > 0 && !AudioCacheService.isNotFound(service, ownFileName)
                    && !ownFileName.equals(service.currentFileName)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.dordarix.jefactorymp3.extra.FILENAME", ownFileName);
                intent.putExtra("com.dordarix.jefactorymp3.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            cacheSyncTask = new CacheStatusTask();
            cacheSyncTask.activity = Audio485815.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isAudioCacheBound = false;
            audioCacheServiceReceiverTask = null;
        }
    };
    /**
     * Toggles the time view between VISIBLE and INVISIBLE; INVISIBLE keeps its space, so the
     * controls do not shift while blinking.
     */
    private PeriodicRunner blinkAnimator = new PeriodicRunner(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(progressVisible ?
                        View.VISIBLE : View.INVISIBLE);
                    progressVisible = !progressVisible;
                }
            }
        });
    /**
     * Same value as SETTINGS_REQUEST, so the write-settings screen's result is handled by that
     * case in onActivityResult.
     */
    private static final int MANAGE_SETTINGS_REQUEST = 50;

    /**
     * Steps of showTrackInfo, for the track-info callbacks: showing a result, resetting the
     * dialog's scroll, and clearing the running task and the pending item.
     */
    static void showTrackInfoOf(Audio485815 owner, AudioItem item, DataResult result) {
        owner.showTrackInfo(item, result);
    }

    static void resetTrackInfoScroll(Audio485815 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio485815 owner) {
        owner.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Audio485815 owner) {
        owner.pendingTrackInfoItem = null;
    }

    public Audio485815() {
        // -1 marks "none yet" for the station index, the pending permission request, the rotation
        // and the auto-play track.
        stationIndex = -1;
        permissionRequestTrack = -1;
        permissionRequestAction = -1;
        playerType = PodcastPlaybackMode.STREAM;
        toast = null;
        // Starting colours used until applyToolbarTheme sets real ones.
        accentColor = -536870913;
        iconColor = -536870913;
        serviceBound = false;
        serviceStartRequested = false;
        showRingtoneOption = true;
        showNotificationOption = true;
        showAlarmOption = true;
        showShareOption = true;
        showShareAction = true;
        progressVisible = false;
        uiHandler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    static {
        // Shared by every instance; the checker answers isParentReachable.
        enabledByDefault = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }
}
