/*
 * Runs the track-info tasks against real local sockets and the shadow metadata retriever, with
 * background work run inline and results reaching the list only when the main looper is idled. The
 * live-stream cases read a SHOUTcast server's counts and song title with two listeners attached.
 * They also expect the shared empty result from a web server with no status page and from a port
 * nothing listens on. The asset case reads a title registered for the asset's file descriptor, and
 * a cancel before delivery must leave the list empty.
 */
package com.dordarix.jefactorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.dordarix.jefactorymp3.stubs.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 7: the track-info tasks behind the info dialog, for a live stream (from the stand-in
 * SHOUTcast server's status page) and for an asset track (from its metadata).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Every result delivered, in delivery order; the target below is its only writer.
     */
    private final List<DataResult> results = new ArrayList<>();
    private final TrackInfoTask.ResultTarget target = results::add;

    @Before
    public void runBackgroundWorkInline() {
        // doInBackground runs inside execute(); the result still reaches the target only
        // through the main looper, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void deliverResults() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A listener on the stream, connected once the first audio byte has arrived.
     */
    private static Socket listen(int port) throws IOException {
        Socket socket = new Socket("localhost", port);
        // Five seconds before a read gives up with an exception, so a silent server fails the test
        // instead of hanging it.
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        // A plain HTTP/1.0 request for the stream path; the socket stays open for as long as the
        // test holds it.
        out.write("GET /stream HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // Waiting for the first byte, and failing on end of stream, means the server has taken
        // this connection before the status page is asked for.
        assertNotEquals(-1, socket.getInputStream().read());
        return socket;
    }

    @Test
    public void liveStreamInfoComesFromTheServersStatusPage() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reports; both listeners stay
        // connected until the block ends.
        try (ShoutcastServer server = new ShoutcastServer(0, "Band, The - Song, live");
             Socket first = listen(server.getPort());
             Socket second = listen(server.getPort())) {
            new ShoutcastInfoTask(target).execute("http://localhost:" + server.getPort() + "/stream");
            deliverResults();

            DataResult result = results.get(0);
            assertEquals(1, result.status);
            // Both listeners connect from the same local host, which the expected counts reflect:
            // two current and peak listeners, one unique.
            assertEquals(2, result.currentListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(2, result.peakListeners);
            assertEquals(ShoutcastServer.MAX_LISTENERS, result.maxListeners);
            assertEquals(ShoutcastServer.BITRATE, result.bitrate);
            assertEquals("Band, The - Song, live", result.getSongTitle());
        }
    }

    @Test
    public void assetTrackInfoComesFromItsMetadata() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio485815/playlist_917393_683406_485815/first_track.mp3");
        // what the device's retriever reads from the file's ID3 tag
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "First track");

        // Under the inline executor, execute runs the background step at once; deliverResults then
        // hands on the result.
        new AssetInfoTask(target).execute(fd);
        deliverResults();

        assertEquals("First track", results.get(0).getSongTitle());
    }

    @Test
    public void noStatusPageOrNoServerGivesEmpty() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with an ordinary HTML page, so the task reaches a web server that has
        // no SHOUTcast status page.
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        int closedPort;
        // Binding to port 0 and closing at once yields a port nothing listens on, so the second
        // task's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        try {
            // Both tasks run their background step inside execute, so idling once delivers both
            // results in the order they were started.
            new ShoutcastInfoTask(target).execute("http://localhost:" + web.getAddress().getPort() + "/stream");
            new ShoutcastInfoTask(target).execute("http://localhost:" + closedPort + "/stream");
            deliverResults();
        } finally {
            // Stopped in finally so the server closes even when a task throws.
            web.stop(0);
        }

        assertEquals(2, results.size());
        // assertSame requires both failures to give the very instance empty() returns, not just an
        // equal one.
        assertSame(DataResult.empty(), results.get(0));
        assertSame(DataResult.empty(), results.get(1));
    }

    @Test
    public void cancelledTaskHandsNothingOn() throws Exception {
        try (ShoutcastServer server = new ShoutcastServer(0, "Song")) {
            ShoutcastInfoTask task = new ShoutcastInfoTask(target);
            task.execute("http://localhost:" + server.getPort() + "/stream");
            // cancelled, as the progress dialog's cancel does, before the result is delivered
            task.cancel(true);
            deliverResults();
        }

        assertTrue(results.isEmpty());
    }
}
