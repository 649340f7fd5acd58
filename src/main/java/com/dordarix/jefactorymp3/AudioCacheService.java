/*
 * Runs as an Android service that owns the current audio cache map, which ties each source uri to
 * a local file path, a status and a retained flag. It coordinates helper services that download
 * audio and that load, save or update cache files. Requests arrive through the interface methods
 * or start intents. Replies come back as local broadcasts to four inner receivers, which update
 * the map, a set of uris being downloaded and a pending download counter, then send the service's
 * own events to listeners. While the counter is above zero the service stays in the foreground
 * with a progress notification, and when it drops to zero the map is saved if a status change or
 * load came after the last completed save. Cache maps are also published in a static table keyed
 * by file name, which outlives any one service instance.
 */
package com.dordarix.jefactorymp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps track of source uri to location of the saved file, keeps the cache
// maps by cache file name and allows merging/dropping caches.
// Also broadcasts download, delete, load, save and error events to listeners.
// The actual downloading, loading and saving of cache files is handed to the
// respective services.

public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Like the other interface accessors below, forwards to the current map and does nothing once
     * onDestroy has set cacheMap to null.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status s) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, s);
        }
    }
    /**
     * Receives each status change after itemCallback has broadcast it; a null listener is skipped.
     */
    private AudioCacheInterface.StatusListener listener;
    /**
     * Name of the cache file whose map is current; download stamps it on every queued request, and
     * downloader replies are compared with it to decide whether they belong to this map.
     */
    String currentFileName = "";
    /**
     * Name handed to the saver whose reply is still awaited; startSaver refuses another save of
     * the same name until a SAVED, CANCELLED or ERROR reply clears it.
     */
    private String savingFileName;
    /**
     * Name handed to the loader whose reply is awaited; loader replies for other names are
     * ignored, except LOADED for the current file or with MERGE_AND_DELETE.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save replies; loadFile drops it when it starts that name
     * itself.
     */
    private String queuedFileName = "";
    private long lastSavedTime;
    private long savingStartTime;
    private long lastTouchedTime;
    /**
     * Audio cache maps keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Uris this service counts in pendingDownloadCount; kept null while empty, which isDownloading
     * treats as holding nothing.
     */
    private Set<String> downloadingSet;
    /**
     * Number of downloads holding the service in the foreground; onDownloadFinished never leaves
     * it below zero.
     */
    private int pendingDownloadCount;
    /**
     * Built once by getNotificationBuilder and reused, so each notification keeps the last content
     * text and progress set on the builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;

    /**
     * Publishes the current map under the given name, replacing whatever the table held for it,
     * and starts the saver; an empty name or a save of that name already running makes it a no-op.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    @Override
    public final void setRetained(String fromUri, boolean retain) {
        if (cacheMap != null) {
            cacheMap.setRetained(fromUri, retain);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        // With no map, every uri reads as having an empty path, the same answer an unknown uri
        // gets.
        return "";
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final boolean enqueueDownload(String fromUri) {
        // Same as download with no overwrite, no autoplay and no completion intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cacheMap != null ? cacheMap.hasItem(fromUri) : false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // Without a map callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    /**
     * Assigned in onCreate; every event below goes through it, so only receivers registered with
     * the local broadcast manager in this process hear them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Declared above cacheMap because field initializers run in textual order; placed after it,
     * the map would be built with a null callback. Delete results the map reports here become
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.Callback cacheCallback = new AudioCacheMap.Callback() {
        @Override
        public final void onDeleteResult(String file, String filePath, boolean status) {
            if (status) {
                broadcastDeleted(file, filePath);
            } else {
                broadcastErrorFor(file, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts without a status listener; onCreate and setCurrentFile attach itemCallback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);

    /**
     * Returns false and changes nothing for no map, a null or empty uri, no network or an uncached
     * uri; a cached uri with an empty path returns true with no change. Otherwise the item is
     * unretained and set READY, after a background delete when the file exists, or at once and
     * with no broadcast when it is already gone. True means the delete was accepted, not that it
     * succeeded; the outcome arrives as DELETED or ERROR.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !Connectivity.isConnected() || !cacheMap.isCached(fromUri)) {
            return false;
        }
        final String file = cacheMap.getFilePath(fromUri);
        if (file == null || file.length() <= 0) {
            return true;
        }
        final File f = new File(file);
        if (f.exists()) {
            // Status changes only on success, so a failed delete leaves the item retained and its
            // status as it was.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean status) {
                    if (status) {
                        cacheMap.setRetained(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        // broadcast delete
                        broadcastDeleted(fromUri, file);
                    } else {
                        // broadcast error
                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, file));
                    }
                }
            }).execute(file);
        } else {
            cacheMap.setRetained(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // A uri already in downloadingSet returns true before the counter rises, so repeat calls
        // for one uri add no second foreground hold.
        if (isDownloading(fromUri)) {
            return true;
        }

        // Content text is reset because the shared builder still carries the last download's file
        // name; startForeground with the same id updates the one notification rather than adding
        // another.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Every accepted call raises the pending count and enters the foreground; a queued download
        // lowers it through onDownloadFinished when a finish, cancel or error event arrives for
        // this uri, a call that queues nothing lowers it again before it returns.
        this.pendingDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);

        // A null map or a null or empty uri falls through to the not-queued exit below.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // Without overwrite, an item the map calls cached is reused only while its file
                // still exists; an entry whose file is gone is downloaded again to a newly created
                // path.
                if (cacheMap.isCached(fromUri)) {
                    String filePath = cacheMap.getFilePath(fromUri);
                    File f = new File(filePath);
                    if (f.exists()) {
                        // file already cached, do not download
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        // broadcast message, not an error
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
                        responseIntent.putExtra("com.dordarix.jefactorymp3.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(responseIntent);
                        // Balances the increment above, since nothing was queued.
                        onDownloadFinished();
                        return true;
                    }
                }
            }
            // Offline calls queue nothing and return false.
            if (Connectivity.isConnected()) {
                // enqueued download
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Create cache dir
                (new File(cacheMap.getCacheDirPath())).mkdirs();
                // create save path
                String toPath = cacheMap.createFilePath(fromUri);
                // The new path is stored before the intent is built and TO_PATH is read back from
                // the map, so the downloader and later replies use the path the map holds.
                cacheMap.setFilePath(fromUri, toPath);
                Intent intent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                intent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.dordarix.jefactorymp3.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                intent.putExtra("com.dordarix.jefactorymp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dordarix.jefactorymp3.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with the then-current file to choose
                // between updating this map and handing the reply to the updater for another cache
                // file.
                intent.putExtra("com.dordarix.jefactorymp3.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra("com.dordarix.jefactorymp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.dordarix.jefactorymp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.dordarix.jefactorymp3.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.dordarix.jefactorymp3.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);

                // Added after startService; the DOWNLOADING reply then finds the uri already
                // tracked and does not count it again.
                addDownloading(fromUri);
                return true;
            }
        }
        // we did not queue up anything
        onDownloadFinished();
        return false;
    }

    /**
     * Reads the flag markNotFound writes: a private preferences file named after this class, key
     * notfound_ plus the file name, so for a.cache the key is notfound_a.cache. An empty name, or
     * a name never marked, returns false.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Writes that flag with apply, which updates memory at once and disk later; null or empty
     * names are ignored. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spEditor = sp.edit();
                if (spEditor != null) {
                    spEditor.putBoolean("notfound_" + fileName, true);
                    spEditor.apply();
                }
            }
        }
    }

    /**
     * Channel id audio_cache matches the channel onCreate creates on Android 8.0 and later;
     * ongoing and alert-once make the repeated progress updates silent and keep the notification
     * from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty; addDownloading recreates it on the next download.
     */
    private void removeDownloading(String fromUri) {
        if (downloadingSet != null) {
            downloadingSet.remove(fromUri);
            if (downloadingSet.isEmpty()) {
                downloadingSet = null;
            }
        }
    }

    /**
     * Example: two queued downloads raise the count to 2; the first finish leaves 1 and the
     * service stays in the foreground, while the second reaches 0, starts a save if anything
     * changed and removes the notification. The clamp keeps an extra finish from pushing the count
     * negative and delaying the next stop.
     */
    private void onDownloadFinished() {
        this.pendingDownloadCount--;
        if (this.pendingDownloadCount <= 0) {
            this.pendingDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last slash, and looks for a backslash only when there is no
     * slash: /a/b/song.mp3 gives song.mp3, dir\tune.mp3 gives tune.mp3, and a path with neither
     * comes back whole. Null gives an empty string.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        //Linux/Unix "/" windows "\"
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            return path.substring(i + 1);
        }
        return path;
    }

    private void addDownloading(String fromUri) {
        // if statement enforces lazy initialization
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(fromUri);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures with no uri or
     * message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dordarix.jefactorymp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the uri in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dordarix.jefactorymp3.extra.ERROR_MESSAGE",
                message);
        intent.putExtra("com.dordarix.jefactorymp3.extra.FILE",
                fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dordarix.jefactorymp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dordarix.jefactorymp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED carry the same FROM_URI and TO_PATH extras as ALREADY_IN_CACHE, so a
     * listener can read all three alike.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.DOWNLOADED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
        responseIntent.putExtra("com.dordarix.jefactorymp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(responseIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.DELETED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
        responseIntent.putExtra("com.dordarix.jefactorymp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * False for a null uri and while the set is null, which is how an empty set is kept.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingSet != null
                && fromUri != null
                && downloadingSet.contains(fromUri);
    }

    /**
     * Asks the updater service to record a finished download in a cache file other than the
     * current one; an empty file name, uri or path drops the request silently. The downloader's
     * extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first and the file name, KEY and
     * PATH are written after them, so the explicit values win over copied ones.
     */
    private void sendSetDownloaded(String currentFileName, final String fromUri,
                                   final String toPath, final Intent completeIntent
    ) {
        if (currentFileName == null || currentFileName.isEmpty()) {
            // can't save file
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            // can't save file
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            // can't save file
            return;
        }
        Intent intent = new Intent(
                "com.dordarix.jefactorymp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(),
                AudioCacheUpdater.class);
        if (completeIntent != null) {
            intent.putExtras(completeIntent.getExtras());
        }
        intent.putExtra("com.dordarix.jefactorymp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.dordarix.jefactorymp3.extra.KEY",
                fromUri);
        intent.putExtra("com.dordarix.jefactorymp3.extra.PATH",
                toPath);
        // startForegroundService on Android 8.0 and later expects the started service to call
        // startForeground promptly.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    final void loadFile(final String fileName) {
        // A load of the file already loading is ignored; loadingFileName is cleared when the
        // loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFileName)) {
            // Filename is null, empty string, or already loading dont start another load.
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.dordarix.jefactorymp3.extra.FILENAME", fileName);
        // Marked as loading before startService, so a second call with the same name returns early
        // even before the loader runs.
        this.loadingFileName = fileName;
        this.startService(intent);
        if (fileName.equals(this.queuedFileName)) {
            this.queuedFileName = "";
        }
    }

    /**
     * With no map in the table for the name, a new empty map becomes current at once and is
     * published under that name, and the load fills in entries later; the previous current map is
     * not merged on this path. With a map already in the table, it is hooked to this service's
     * callbacks, merged with the outgoing map when asked, and made current. The LOADED reply calls
     * this again with merge true.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            // load cache file and load as current cacheMap
            cacheMap = new AudioCacheMap(cacheCallback);
            cacheMap.statusListener = AudioCacheService.this.itemCallback;
            AudioCacheService.putCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            cache.callback = cacheCallback;
            cache.statusListener = AudioCacheService.this.itemCallback;
            // The identity check keeps a map from being merged into itself when the name is
            // already current.
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Null for a null or empty name, before the table exists, or for a name with no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName != null) {
                cache = cachesByName.get(fileName);
            }
        }
        return cache;
    }

    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            // Bad file name
            return;
        }
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        // A null map removes the entry instead, since ConcurrentHashMap rejects null values.
        if (map != null) {
            cachesByName.put(fileName,
                    map);
        } else {
            cachesByName.remove(fileName);
        }
    }

    /**
     * The intent carries only the name, so the map is published in the shared table under that
     * name before the saver starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(this.savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCache(fileName, cache);
                intent.putExtra("com.dordarix.jefactorymp3.extra.FILENAME", fileName);
                this.savingFileName = fileName;
                // Example: a save starts at 1000 ms and a status change lands at 1500 ms; SAVED
                // then sets lastSavedTime to 1000, and 1500 > 1000 keeps the cache marked as
                // changed for the next save.
                this.savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Both times are wall-clock milliseconds; the cache counts as changed when a status change
        // or load happened after the start of the last save that reported SAVED, and both start at
        // zero so a fresh service reports no changes.
        return this.lastTouchedTime > this.lastSavedTime;
    }

    /**
     * Saves the current map under the current name; an empty current name makes startSaver ignore
     * the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    //merge audio cache
    private boolean mergeCache(String fileName) {
        // Folds the map loaded for another file into the current one: merge is called on the
        // loaded map with the current map, and the loaded map becomes current. Its source file is
        // then deleted in the background, its name is marked not found and its table entry
        // removed, so a later merge of that name finds nothing and returns false. An empty name,
        // the current name or a name with no loaded map returns false with no change.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache != null) {
                cache.callback = AudioCacheService.this.cacheCallback;
                cache.statusListener = AudioCacheService.this.itemCallback;
                if (cache != cacheMap && cacheMap != null) {
                    cache.merge(cacheMap);
                }
                cacheMap = cache;
                // Republished under the current name so getCache for that name returns the merged
                // map.
                AudioCacheService.putCache(currentFileName, cacheMap);
                // Remove file after merging
                File file = AudioCacheService.this.getFileStreamPath(fileName);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final String filePath = file
                        .getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean status) {
                            // result is ignored
                        }

                    }).execute(filePath);
                }
                markNotFound(AudioCacheService.this, fileName);
                AudioCacheService.putCache(fileName, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns downloader replies into map updates, foreground bookkeeping, notification progress and
     * the service's own broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String toFile = intent.getStringExtra("com.dordarix.jefactorymp3.extra.AUDIO_CACHE_FILENAME");
            // True when the request was queued while this same file was current; replies also
            // reach the map when the current map merely holds the uri.
            boolean isCurrentFile = toFile != null && toFile.equals(AudioCacheService.this.currentFileName);

            if ("com.dordarix.jefactorymp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile
                        || AudioCacheService.this.cacheMap
                        .hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.dordarix.jefactorymp3.extra.TO_PATH");

                    // DOWNLOADING also adds the uri to the set and counts it as pending, so
                    // downloads started elsewhere are tracked and their end lowers the pending count.
                    AudioCacheService.this.cacheMap.setStatus(
                            fromUri, CacheItem.Status.DOWNLOADING);
                    if (!isDownloading(fromUri)) {
                        // Example: with the count at 1 from download and uri u already tracked,
                        // DOWNLOADING for u leaves it at 1; an untracked uri v raises it to 2.
                        AudioCacheService.this.pendingDownloadCount++;
                    }
                    addDownloading(fromUri);
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.DOWNLOADING");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.dordarix.jefactorymp3.extra.FROM_URI", fromUri);
                    responseIntent.putExtra("com.dordarix.jefactorymp3.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(responseIntent);
                }
            }

            //from download service
            if ("com.dordarix.jefactorymp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Uris from neither the current file nor the current map skip the map update
                    // and go only to the updater below.
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dordarix.jefactorymp3.extra.TO_PATH");
                        // current file downloaded update cache map
                        AudioCacheService.this.cacheMap.setRetained(fromUri, true);
                        // Retained marks the file as kept; deleteCached clears the flag again.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dordarix.jefactorymp3.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.dordarix.jefactorymp3.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // Fires the PendingIntent the requester supplied; one
                                    // cancelled since then is skipped.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException c) {
                                    // PendingIntent no longer valid
                                }
                            }
                        }
                        boolean sync = false;
                        // Decided before removeDownloading, which would make isDownloading false
                        // and skip the decrement.
                        if (isCurrentFile || isDownloading(fromUri)) {
                            sync = true;
                        }
                        // remove from list
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (sync) {
                            onDownloadFinished();
                        }
                    }
                    // Replies stamped with another file name go to the updater even when the
                    // current map also holds the uri. If the uri was removed above, the updater's
                    // SAVED reply only broadcasts DOWNLOADED again; if it is still tracked, that
                    // reply also lowers the count.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.dordarix.jefactorymp3.extra.TO_PATH");
                        sendSetDownloaded(toFile, fromUri, toPath, intent);
                    }
                }
            }

            //from download service
            if ("com.dordarix.jefactorymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        // Missing byte extras default to 0, and setProgress(0, 0, false) shows no
                        // bar.
                        long progress = intent.getLongExtra("com.dordarix.jefactorymp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dordarix.jefactorymp3.extra.TOTAL_BYTES", 0);
                        // to path gives the file name shown in the notification
                        String toPath = intent.getStringExtra("com.dordarix.jefactorymp3.extra.TO_PATH");
                        String title = "";
                        if (toPath != null) {
                            title = AudioCacheService.getFileName(toPath);
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id updates it in place.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }

            //from download service
            if ("com.dordarix.jefactorymp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        // Cancel and error mark the item; the uri leaves the set and the count
                        // drops only when it was tracked or the request came from the current
                        // file.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean sync = false;
                        if (isCurrentFile || isDownloading(fromUri)) {
                            sync = true;
                            // remove from list
                            removeDownloading(fromUri);
                        }
                        if (sync) {
                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("com.dordarix.jefactorymp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        //Message preferred than generic error object
                        String message = intent.getStringExtra("com.dordarix.jefactorymp3.extra.ERROR_MESSAGE");
                        // A non-empty downloader message goes out in the FILE extra; otherwise the
                        // generic ERROR with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dordarix.jefactorymp3.extra.FILE", message);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();//Generic error
                        }
                        boolean sync = false;
                        if (isCurrentFile || isDownloading(fromUri)) {
                            sync = true;
                            // remove from list
                            removeDownloading(fromUri);
                        }
                        if (sync) {
                            onDownloadFinished();
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeOnly = intent.getBooleanExtra(
                            "com.dordarix.jefactorymp3.extra.MERGE_AND_DELETE", false);
                    // MERGE_AND_DELETE replies fold another file into the current map instead of
                    // replacing it, and loadingFileName is left as it is on this path.
                    if (mergeOnly) {
                        // merge up and delete
                        if (mergeCache(fileName)) {
                            AudioCacheService.this.lastTouchedTime = System.currentTimeMillis();
                            // broadcast file loaded
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // load as the current file
                        AudioCacheService.this.setCurrentFile(fileName, true);// if already in cache again then merge
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        // Touching the time makes the freshly loaded or merged map count as
                        // changed, so the next save-if-changed writes it.
                        AudioCacheService.this.lastTouchedTime = System.currentTimeMillis();
                        // broadcast file loaded
                        broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                        // A file that stopped being current while it loaded stays in the table.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }

            if ("com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
                // Replies for a name other than the one loading are ignored, so a cancel for an
                // earlier load cannot clear a newer one.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }

            if ("com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra(
                        "com.dordarix.jefactorymp3.extra.MERGE_AND_DELETE", false);
                // A missing merge source only gets its not-found flag; no error is broadcast.
                if (mergeOnly) {
                    // mark file not found
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }

            if ("com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra(
                        "com.dordarix.jefactorymp3.extra.MERGE_AND_DELETE", false);
                // Errors while merging are dropped without a broadcast.
                if (!mergeOnly && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Each reply counts only for the name being saved; clearing savingFileName lets startSaver
     * accept that name again, and a queued file is loaded after any of the three outcomes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A change made while the save ran may be missing from the file, so the save
                    // counts from when it started.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dordarix.jefactorymp3.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        // start load operation for queued filename
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }

            if ("com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    // CANCELLED and ERROR leave lastSavedTime unchanged, so the changes stay
                    // pending and the next save-if-changed tries again.
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        // start load operation for queued filename
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }

            if ("com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        // start load operation for queued filename
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Updater replies, matched by the KEY extra, close out downloads recorded in another cache
     * file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dordarix.jefactorymp3.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dordarix.jefactorymp3.extra.PATH");
                    if (intent.getBooleanExtra("com.dordarix.jefactorymp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.dordarix.jefactorymp3.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException c) {
                                // PendingIntent no longer valid
                            }
                        }
                    }
                    //fromUri, toPath - downloaded file
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        // Only a still-tracked uri lowers the count, so a download
                        // FileDownloaderReceiver already finished is not counted down twice;
                        // DOWNLOADED goes out in both cases.
                        AudioCacheService.this.removeDownloading(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.dordarix.jefactorymp3.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancel and error from the updater release a tracked uri without telling
                    // listeners.
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        AudioCacheService.this.removeDownloading(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }

            if ("com.dordarix.jefactorymp3.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        AudioCacheService.this.removeDownloading(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * Android calls this before onStartCommand or onBind, so the broadcast manager, channel, map
     * listener and receivers are ready before any request arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager
                .getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Connectivity has no context of its own; the cache service is the one that asks it.
        Connectivity.context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 (API level 26) and later need a notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string
                    .audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen and without badge, lights or vibration
            // keep the download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY instance with a real map, then attaches
        // itemCallback so status changes broadcast STATUS_CHANGE and mark the cache as touched.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheCallback);
        }
        this.cacheMap.statusListener = AudioCacheService.this.itemCallback;
        // Each filter names exactly the actions its receiver tests for, in the default category.
        if (this.downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.dordarix.jefactorymp3.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.dordarix.jefactorymp3.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, f);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.dordarix.jefactorymp3.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, f);
                // The busy save and load names start empty, so no first save or load is refused.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.dordarix.jefactorymp3.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, f);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.dordarix.jefactorymp3.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.dordarix.jefactorymp3.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.dordarix.jefactorymp3.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, f);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply reaches them while the map is being detached.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs before cacheMap is nulled, since the save needs the current map and publishes it in
        // the static table; the saver's reply is no longer received.
        saveIfChanged();

        // The map may live on in the static table, so its callbacks into this destroyed service
        // are cut.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.callback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every action returns START_NOT_STICKY, so a service the system kills is not recreated until
     * another start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dordarix.jefactorymp3.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        // With no FILENAME extra the current name is used; if that is empty too, startSaver
        // ignores the save.
        if (action.equals("com.dordarix.jefactorymp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            boolean onlyIfModified = intent.getBooleanExtra(
                    "com.dordarix.jefactorymp3.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, a save happens only after a status change or load since the
            // start of the last save that reported SAVED.
            if (!onlyIfModified || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }
            return Service.START_NOT_STICKY;
        }
        // A name other than the current one is loaded but not made current: its LOADED reply only
        // clears loadingFileName. loadFile ignores an empty name or the name already loading.
        if (action.equals("com.dordarix.jefactorymp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            this.loadFile(fileName);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.dordarix.jefactorymp3.AudioCache.action.SET_ITEM")) {
            // nothing to do
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.dordarix.jefactorymp3.AudioCache.action.DOWNLOAD")) {
            boolean autoPlay = intent.getBooleanExtra("com.dordarix.jefactorymp3.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                    "com.dordarix.jefactorymp3.extra.AUTOPLAY_INTENT");
            boolean overwrite = intent.getBooleanExtra("com.dordarix.jefactorymp3.extra.OVERWRITE", false);
            String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
            // The boolean result is dropped; callers learn the outcome only from broadcasts.
            this.download(fromUri, overwrite, autoPlay, autoPlayIntent);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.dordarix.jefactorymp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dordarix.jefactorymp3.extra.FROM_URI");
            // Delete requests likewise report back only through DELETED or ERROR broadcasts.
            this.deleteCached(fromUri);
            return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Installed as statusListener on each map made current; sends STATUS_CHANGE with the status
     * enum name and the uri in FILE, then forwards the change to listener.
     */
    private AudioCacheInterface.StatusListener itemCallback = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Every status change marks the cache as touched, which makes hasUnsavedChanges true
            // until a save started after it reports SAVED.
            lastTouchedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dordarix.jefactorymp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dordarix.jefactorymp3.extra.STATUS",
                    status.name());
            intent.putExtra("com.dordarix.jefactorymp3.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };
}
