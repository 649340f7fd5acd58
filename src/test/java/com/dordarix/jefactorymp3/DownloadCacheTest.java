/*
 * Tests the download cache. AudioCacheService takes commands as start intents and hands the work
 * to FileDownloader, AudioCacheLoader, AudioCacheSaver and the services those start; here each of
 * them is run as an IntentService on its own thread until it calls stopSelf. An HttpServer on an
 * ephemeral loopback port serves a track, a second copy of it, an HTML page, and a 5 MiB body
 * whose last two MiB wait on a latch. A receiver on the local broadcast manager records every
 * AudioCache and FileDownloader broadcast, and it captures the download notification whenever
 * progress arrives. The table of cache maps is static, so tearDown clears both file names, keeping
 * one test's items out of the next.
 */
package com.dordarix.jefactorymp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Jobs 14 and 15: AudioCacheService and FileDownloader, with the loader, saver and updater they
 * start, against an HTTP server on the loopback address. Every service the app starts is run the
 * way Android runs it: created, handed its intent, and (for an IntentService) left to work on its
 * own thread until it stops itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The prefix of every extra name.
     */
    private static final String X = "com.dordarix.jefactorymp3.extra.";
    /**
     * One MiB, 1,048,576 bytes.
     */
    private static final int MIB = 1024 * 1024;
    private static final String SHARED = "audio_cache.dat";
    private static final String OWN = "Audio485815_cache.dat";

    private Application app;
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    private byte[] track;
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Holds back the rest of the big response; a single countDown lets it go, and it stays
     * released from then on.
     */
    private final CountDownLatch releaseBig = new CountDownLatch(1);
    /**
     * Filled only by the receiver, which the local broadcast manager calls on the main looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The notification as it stood at the latest progress broadcast.
     */
    private Notification progressNotification;
    private BroadcastReceiver recorder;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    /**
     * Increases with every start, so each command has its own id for stopSelf.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        try (InputStream in = getClass().getResourceAsStream("/www/remote_track.mp3")) {
            track = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serverThreads = Executors.newCachedThreadPool();
        // A cached pool gives each request its own thread, so a big download waiting on the latch
        // does not hold up other requests.
        server.setExecutor(serverThreads);
        server.createContext("/track.mp3", e -> reply(e, "audio/mpeg", track));
        server.createContext("/other.mp3", e -> reply(e, "audio/mpeg", track));
        server.createContext("/page.mp3", e -> reply(e, "text/html; charset=utf-8",
                "<html>Not here</html>".getBytes()));
        // 5 MiB, of which the last 2 MiB wait until the test releases them
        server.createContext("/big.mp3", e -> {
            e.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is announced up front, so the client knows the 5 MiB total before any
            // byte arrives.
            e.sendResponseHeaders(200, 5L * MIB);
            try (OutputStream out = e.getResponseBody()) {
                for (int i = 0; i < 5; i++) {
                    // After 3 MiB the handler waits up to 10 s for the latch, then sends the rest
                    // whether or not it was released.
                    if (i == 3) {
                        releaseBig.await(10, TimeUnit.SECONDS);
                    }
                    out.write(new byte[MIB]);
                    out.flush();
                }
            } catch (IOException | InterruptedException dropped) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Created but not started, so no command has reached it yet.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // as the activity reaches it: through the binder it gets on bind
        cache = (AudioCacheService) ((ServiceBinder<?>) cacheController.get().onBind(new Intent()))
                .serviceRef.get();
        // registered after the service's receivers, so it sees each broadcast once it was handled
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                    // Read at the moment of each progress broadcast, so the field holds the
                    // notification the downloader showed for that progress.
                    progressNotification = shadowOf((NotificationManager) app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR",
                "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction("com.dordarix.jefactorymp3.AudioCache.broadcast." + action);
            filter.addAction("com.dordarix.jefactorymp3.FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Released first, so a handler still waiting on the latch can finish before the server
        // stops.
        releaseBig.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        cacheController.destroy();
        server.stop(0);
        // shutdownNow interrupts any handler still writing, which ends up in its catch.
        serverThreads.shutdownNow();
        // the table of maps is static, as it is for the life of the app's process
        for (String name : new String[]{SHARED, OWN}) {
            AudioCacheService.putCache(name, null);
        }
    }

    private void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        // Records the Accept header of the most recent request to this handler.
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Waits until the condition holds, running the main looper meanwhile; fails after 10 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The looper is run before the first check as well, so a condition that already holds
        // after pending deliveries passes at once.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Runs the IntentService the intent names until it has handled the intent and stopped itself.
     */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        // The service class is taken from the intent's component, so any IntentService the app
        // started can be run here.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
                intent.getComponent().getClassName());
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
        await(() -> shadowOf(controller.get()).getStopSelfId() == 1);
        controller.destroy();
    }

    /**
     * Runs, in order, every service the app started, and those they start, until none is left.
     */
    private void runStartedServices() throws Exception {
        // Each pass takes the next queued service; any service that a run starts joins the queue
        // and is run in turn, until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    private Intent command(String action, String uri) {
        return new Intent("com.dordarix.jefactorymp3.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    private void start(Intent intent) {
        cacheController.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Opens the cache file as the activity does when the service connects; on a first run the
     * loader finds no file.
     */
    private void open(String fileName) throws Exception {
        // Setting the file starts a loader, and runStartedServices runs it; on a first run the
        // loader finds no file.
        cache.setCurrentFile(fileName, false);
        runStartedServices();
    }

    private void download(String uri) throws Exception {
        start(command("DOWNLOAD", uri));
        runStartedServices();
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Compares the whole action, so "AudioCache.broadcast.SAVED" does not match
            // "FileDownloader.broadcast.SAVED".
            if (intent.getAction().equals("com.dordarix.jefactorymp3." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void downloadPutsTheFileIntoTheCacheAndPlaysIt() throws Exception {
        open(SHARED);
        String uri = base + "/track.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        start(command("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        runStartedServices();

        // The downloader asks the server for audio only.
        assertEquals("audio/*", acceptHeader);
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADING").size());
        // The track is shorter than a progress step, so the one notification kept shows the full
        // length.
        assertEquals(track.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(uri, received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertArrayEquals(track, Files.readAllBytes(new File(item.filePath).toPath()));
        // The pending intent for autoplay was sent once the download ended.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // the finished download saved the cache file
        assertEquals(SHARED, received("AudioCache.broadcast.SAVED").get(0).getStringExtra(X + "FILENAME"));

        // the same url again is answered from the cache
        start(command("DOWNLOAD", uri));
        // A URL already cached must not start another downloader.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        }
        // The reply for a cached URL is only delivered when the main looper runs.
        shadowOf(getMainLooper()).idle();
        assertEquals(item.filePath, received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0)
                .getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void htmlReplyIsAnErrorAndLeavesNoFile() throws Exception {
        open(SHARED);
        String uri = base + "/page.mp3";
        download(uri);

        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        // The error names the content type the server replied with.
        assertTrue(errors.get(errors.size() - 1).getStringExtra(X + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    private Intent downloaderIntent(String action, String uri, long timestamp) {
        // A null action stands for a plain download; the timestamp is what later cancels are
        // compared with.
        return new Intent(action, null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", timestamp);
    }

    @Test
    public void cancelStopsTheDownloadOfItsUriOnlyWhenNotStale() throws Exception {
        String uri = base + "/big.mp3";
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        // The download's timestamp; cancels are judged against it.
        long timestamp = System.currentTimeMillis();
        // Started directly with id 1, without going through the cache.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                downloaderIntent(null, uri, timestamp).putExtra(X + "TO_PATH", folder.getPath()))
                .create().startCommand(0, 1);
        // The first progress comes at 2 MiB, while the server is held at 3 MiB, so the download is
        // still running.
        await(() -> !received("FileDownloader.broadcast.PROGRESS").isEmpty());

        String cancel = "com.dordarix.jefactorymp3.FileDownloader.action.CANCEL";
        // older than the download, or for another uri: ignored
        controller.withIntent(downloaderIntent(cancel, uri, timestamp - 1)).startCommand(0, 2);
        controller.withIntent(downloaderIntent(cancel, base + "/track.mp3", timestamp + 1)).startCommand(0, 3);
        shadowOf(getMainLooper()).idle();
        assertTrue(received("FileDownloader.broadcast.CANCELLED").isEmpty());

        // A cancel newer than the download and for its URL is answered at once with CANCELLED.
        controller.withIntent(downloaderIntent(cancel, uri, timestamp + 1)).startCommand(0, 4);
        shadowOf(getMainLooper()).idle();
        assertEquals(uri, received("FileDownloader.broadcast.CANCELLED").get(0).getStringExtra(X + "FROM_URI"));
        // Releasing the server lets the blocked read return, so the loop can see the cancel.
        releaseBig.countDown();
        // the running download notices at its next chunk and reports CANCELLED as well
        await(() -> received("FileDownloader.broadcast.CANCELLED").size() == 2);
        // The last start id was 4, so stopSelf(4) means every command has been handled.
        await(() -> shadowOf(controller.get()).getStopSelfId() == 4);
        assertTrue(received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
        // The partial file is removed and nothing is left in the folder.
        assertEquals(0, folder.list().length);

        // a cancel of whatever runs may come with no extras at all
        Robolectric.buildService(FileDownloader.class, new Intent(cancel, null, app, FileDownloader.class))
                .create().startCommand(0, 1).destroy();
        shadowOf(getMainLooper()).idle();
        // The cancel with no extras adds a third CANCELLED.
        assertEquals(3, received("FileDownloader.broadcast.CANCELLED").size());
    }

    @Test
    public void progressComesEveryTwoMibIntoAFolderFileNamedAfterTheUrl() throws Exception {
        // Released at the start, so the 5 MiB flow without a pause.
        releaseBig.countDown();
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        run(downloaderIntent(null, base + "/big.mp3", 0).putExtra(X + "TO_PATH", folder.getPath()));

        List<Intent> progress = received("FileDownloader.broadcast.PROGRESS");
        // Progress comes at 2 MiB, 4 MiB and the end, 5 MiB: three broadcasts.
        assertEquals(3, progress.size());
        long last = 0;
        for (Intent intent : progress) {
            assertEquals(5L * MIB, intent.getLongExtra(X + "TOTAL_BYTES", 0));
            long bytes = intent.getLongExtra(X + "PROGRESS_BYTES", 0);
            // Each step is at least 2 MiB, except the last, which reaches the full 5 MiB.
            assertTrue(bytes - last >= 2 * MIB || bytes == 5L * MIB);
            last = bytes;
        }
        assertEquals(5L * MIB, last);
        // The file is named after the last segment of the URL's path.
        File file = new File(folder, "big.mp3");
        assertEquals(file.getPath(), received("FileDownloader.broadcast.DOWNLOADED").get(0)
                .getStringExtra(X + "TO_PATH"));
        assertEquals(5L * MIB, file.length());
    }

    @Test
    public void deleteRemovesTheFileAndAMissingFileCountsAsDeleted() throws Exception {
        open(SHARED);
        String uri = base + "/track.mp3";
        String other = base + "/other.mp3";
        download(uri);
        download(other);
        File file = new File(cache.getFilePath(uri));
        File otherFile = new File(cache.getFilePath(other));
        assertTrue(file.exists() && otherFile.exists());

        start(command("DELETE", uri));
        // The file is removed off the main thread, so the test waits for the broadcast.
        await(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));

        // a file already gone is reset at once, without a DELETED broadcast
        assertTrue(otherFile.delete());
        start(command("DELETE", other));
        // A file already missing is reset synchronously inside the start command.
        assertEquals(CacheItem.Status.READY, cache.getItem(other).status);
        assertFalse(cache.isCached(other));
        shadowOf(getMainLooper()).idle();
        // Still only the one DELETED broadcast, from the first uri.
        assertEquals(1, received("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void saveCacheThenLoadCacheGivesBackTheItems() throws Exception {
        open(SHARED);
        String uri = base + "/track.mp3";
        download(uri);
        // A progress value is set by hand, so it can be checked after the reload.
        cache.setProgress(uri, 1234);
        start(command("SAVE_CACHE", null).putExtra(X + "FILENAME", SHARED));
        // The saver is run by hand so that the item can be changed between its write and the
        // handling of its SAVED reply.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Busy-waits without running the main looper, so the SAVED reply stays undelivered.
        while (shadowOf(saver.get()).getStopSelfId() != 1) {
            Thread.sleep(5);
        }
        // the item changes after the saver wrote the file, before its SAVED reply is handled
        Thread.sleep(2);
        cache.setStatus(uri, CacheItem.Status.READY);
        // Delivers the SAVED reply and runs whatever the change led the cache to start.
        runStartedServices();
        saver.destroy();
        assertEquals(2, received("AudioCache.broadcast.SAVED").size());
        CacheItem saved = cache.getItem(uri);

        // the app's process ends: its service, having saved the change, and table of maps are gone
        cacheController.destroy();
        // Runs any services the dying cache started before the new instance is built.
        runStartedServices();
        AudioCacheService.putCache(SHARED, null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Taken straight from the controller instead of through a binder.
        cache = cacheController.get();
        start(command("LOAD_CACHE", null).putExtra(X + "FILENAME", SHARED));
        runStartedServices();
        // Setting the file that has just been loaded starts nothing further.
        cache.setCurrentFile(SHARED, true);
        assertNull(shadowOf(app).peekNextStartedService());

        CacheItem loaded = cache.getItem(uri);
        // The item is a new object read back from the file, not the one kept in memory.
        assertNotSame(saved, loaded);
        assertEquals(saved.status, loaded.status);
        assertEquals(saved.filePath, loaded.filePath);
        assertTrue(loaded.downloaded);
        assertEquals(1234, loaded.progress);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        // The download is recorded under the screen's own file, which then exists on disk.
        open(OWN);
        String uri = base + "/track.mp3";
        download(uri);
        File ownFile = app.getFileStreamPath(OWN);
        assertTrue(ownFile.exists());
        open(SHARED);
        // The shared file does not hold the item yet.
        assertFalse(cache.hasItem(uri));

        // as the activity asks once the service is connected
        cache.startService(new Intent(cache, AudioCacheLoader.class).putExtra(X + "FILENAME", OWN)
                .putExtra(X + "MERGE_AND_DELETE", true));
        runStartedServices();
        // The merge deletes the other file off the main thread, so the test waits for it.
        await(() -> !ownFile.exists());
        assertTrue(cache.isCached(uri));
        assertEquals(OWN, received("AudioCache.broadcast.LOADED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheService.isNotFound(cache, OWN));
        // The merged file's map is dropped from the static table.
        assertNull(AudioCacheService.getCache(OWN));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        open(OWN);
        String uri = base + "/track.mp3";
        start(command("DOWNLOAD", uri));
        // The downloader intent is taken before the switch, so it runs for the file that was
        // current when the download was asked for.
        Intent downloader = shadowOf(app).getNextStartedService();
        // the shared file becomes current while the download runs
        cache.setCurrentFile(SHARED, false);
        run(downloader);
        // Runs what the finished download started, which writes the item into the other file.
        runStartedServices();

        assertEquals(uri, received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        assertFalse(cache.hasItem(uri));
        // Reads the own file back from disk to see what was recorded there.
        AudioCacheMap own = AudioCacheMap.read(app, OWN);
        assertTrue(own.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, own.getStatus(uri));
        assertTrue(new File(own.getFilePath(uri)).exists());
        // With no download left, the cache leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void foregroundLastsUntilThePendingDownloadsEnd() throws Exception {
        open(SHARED);
        start(command("DOWNLOAD", base + "/track.mp3"));
        start(command("DOWNLOAD", base + "/other.mp3"));
        // a uri already downloading is not queued twice
        start(command("DOWNLOAD", base + "/track.mp3"));
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        // Only two downloaders were queued; the repeated uri added none.
        assertNull(shadowOf(app).peekNextStartedService());
        // Starting the downloads put the cache in the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        run(first);
        // One download is still pending, so the foreground stays.
        assertFalse(shadowOf(cache).isForegroundStopped());
        run(second);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // After the last download, saving the cache comes next.
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());

        // a request answered from the cache ends the foreground it entered
        start(command("DOWNLOAD", base + "/track.mp3"));
        // The cached answer needs no download, so the foreground ends right away.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
