/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by action intents, and reports each outcome through local broadcasts. The last
 * playlist loaded or expanded is kept in a static field that other classes read and set. Each
 * status change is also written to shared preferences, so callers can query progress through the
 * static readers without holding the service. A cancel intent is seen first in onStartCommand,
 * which flips volatile flags on the active file or expander; the worker thread checks these after
 * its call returns. Expanding reads four string arrays from resources, copies playback settings
 * from the current playlist and can save the result straight away.
 */
package com.dordarix.jefactorymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dordarix.jefactorymp3.Playlist.PlaylistExpander;
import com.dordarix.jefactorymp3.Playlist.PlaylistExpander.ExpanderState;
import com.dordarix.jefactorymp3.Playlist.PlaylistFile;
import com.dordarix.jefactorymp3.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Audio485815_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use PREFIX while extra keys use the shorter EXTRA_PREFIX; senders and
	 * receivers must use these same constants for the strings to match.
	 */
	private static final String PREFIX = "com.dordarix.jefactorymp3.Audio485815.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dordarix.jefactorymp3.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String SHARED_PREFS_FILENAME = "com.dordarix.jefactorymp3.Audio485815.PlaylistManager";
 
	private static final String SHARED_PREFS_STATUS = "STATUS";
	/**
	 * Written from the worker thread and read from the main thread in onDestroy, hence volatile;
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared across service instances. A successful load or expand replaces it before the
	 * broadcast goes out, so a receiver calling getCurrentPlaylist sees the new playlist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio485815_PlaylistManager() {
		super("Audio485815_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
	 * loads; an intent without this extra would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio485815_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// tell our data structures we're out of here
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null) {
				if((playlistFile.state == PlaylistFileState.LOADING)
				|| (playlistFile.state == PlaylistFileState.SAVING)) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
			}
		}
		if((playlistExpander != null) 
		&& ((playlistExpander.state == ExpanderState.STARTED) || (playlistExpander.state == ExpanderState.EXPANDING))) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if((filename != null) && !filename.equals("")) {
					Playlist playlist = loadPlaylist(filename,maxAge);
					// The load counts as cancelled if the service flag or either worker object
					// reports cancellation, so a cancel arriving during the load reports
					// CANCELLED_LOADING even when a playlist was read.
					if(!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							Intent notify = new Intent();
							notify.setAction(BROADCAST_PLAYLIST_LOADED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notify.putExtra(EXTRA_FILENAME, filename);
							notify.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(notify);
						}
						else {							
							Intent notify = new Intent();
							notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							notify.putExtra(EXTRA_STATUS, status.name());
							notify.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notify);
						}
					}
					else { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
				
					String existingPlaylistId = playlist.id;
					
					int filesResIdentifier = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResIdentifier = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResIdentifier = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResIdentifier = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns saving off; a null one still reads the flag and is
					// then rejected by savePlaylist with ERROR_SAVING.
					if(!"".equals(filename)) {
						 saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					}
					
					Resources resources;
					String entries[], titles[], descriptions[], types[];
					
					Playlist expandedPlaylist = null;
	
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
					else if(playlist != null) {
						resources = getResources();
						if(resources != null) {
							
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while expand runs on this thread.
							playlistExpander = new PlaylistExpander(playlist.id,playlist.name);
							if(playlistExpander != null) {
							
								entries = resources.getStringArray(filesResIdentifier);
								titles = resources.getStringArray(titlesResIdentifier);
								descriptions = resources.getStringArray(descriptionsResIdentifier);
								types = resources.getStringArray(trackTypesResIdentifier);
								
								// Index, repeat mode, shuffle and playback position carry over so
								// the expanded playlist resumes where the current one was.
								playlistExpander.currentIndex = playlist.currentIndex;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffle = playlist.shuffle;
								playlistExpander.playbackPosition = playlist.playbackPosition;
							
								expandedPlaylist = playlistExpander.expand(entries,titles,descriptions,types).build();
							}					
						}						
					}

					
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as such even if expand returned a playlist.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,existingPlaylistId);
						
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist, as currentPlaylist and the
						// broadcast do.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						Intent notify = new Intent();
						notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						notify.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(notify);
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,existingPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static currentPlaylist holds; a null playlist or a missing
				// filename ends as ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still being handled; the cancel intent itself is still queued and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the matching broadcast
	 * is sent and readStatus callers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(SHARED_PREFS_STATUS,status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is parsed
	 * back.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(SHARED_PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	} 
	
	static boolean isExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	} 
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	} 

	/**
	 * The status name always goes along; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorNotify = new Intent();
		errorNotify.setAction(BROADCAST_ERROR);
		errorNotify.addCategory(Intent.CATEGORY_DEFAULT);
		errorNotify.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorNotify.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorNotify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorNotify);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {	
		playlistFile = new PlaylistFile();
		Playlist playlist = null;
		if(playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !(playlistFile.state == PlaylistFileState.ERROR)) {
					long age = now - playlistFile.timestamp;
					// Age is measured from just before the load began. A positive maxAge rejects
					// files older than it, or stamped in the future, as STALE. Example: a maxAge
					// of 86400000 and a timestamp two days back give an age of 172800000, so no
					// playlist is returned.
					if((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told of the new playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(java.io.FileNotFoundException ex) {
				// NOT_FOUND is caught ahead of the general IOException it extends; otherwise the
				// later handler would report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			DataOutputStream playlistStream = null;
			playlistFile = new PlaylistFile(playlist);
			
			if(playlistFile != null) {
				try {
					playlistFile.state = PlaylistFileState.SAVING;
					try {
						// openFileOutput in MODE_PRIVATE replaces any existing file of that name
						// in the app's private storage.
						playlistStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					
						playlistFile.write(playlistStream);
					
						playlistFile.state = PlaylistFileState.DONE;
					}
					catch(IOException ex) {
						// The file state is marked ERROR before the exception is rethrown to the
						// outer handler, which reports ERROR_SAVING.
						playlistFile.state = PlaylistFileState.ERROR;
						throw ex;
					}
					finally {
						// flush runs in its own try so close still happens if flushing throws; an
						// exception from either one then reaches the outer catch.
						if(playlistStream != null) {
							try {
								playlistStream.flush();
							}
							finally {
								playlistStream.close();
							}
						}
					}
					
					setStatus(PlaylistStatus.SAVED);					
				
					Intent notify = new Intent();
					notify.setAction(BROADCAST_PLAYLIST_SAVED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notify);
					// Returning here skips the error reporting that the outer catch falls through
					// to.
					return;
				}
				catch(IOException ex) {		
					ex.printStackTrace();
				}
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}
}
