/*
 * Stand-in for a SHOUTcast v1 stream server, which can't be had here: it serves an endless MP3
 * stream at /stream and the SHOUTcast v1 status page /7.html, whose figures are the server's own
 * state. Plain JDK code, bound to the loopback address. Start it with
 *     java -cp target/classes com.dordarix.jefactorymp3.stubs.ShoutcastServer PORT TITLE
 * (the app's live stream entry expects port 8766), or from a test with new ShoutcastServer(0, title)
 * and getPort().
 */
package com.dordarix.jefactorymp3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A SHOUTcast v1 server with a single source of its own: silent MPEG-1 Layer III frames at
 * BITRATE kbit/s, sent at the pace they play. It counts the listeners connected to /stream now,
 * the peak since it started and the distinct addresses among those listening, refuses listeners
 * past MAX_LISTENERS, and names the title it was started with as the song.
 */
public final class ShoutcastServer implements AutoCloseable {
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 32;
    /**
     * One frame: header for MPEG-1 Layer III, 128 kbit/s, 44100 Hz, mono; all-zero side info and
     * data decode as silence. 144 * 128000 / 44100 bytes, playing 1152 samples, about 26 ms.
     */
    private static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    private static final long FRAME_MILLIS = 1152 * 1000 / 44100;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    private final String title;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    /**
     * Binds to the port on the loopback address (0 picks a free one) and starts serving.
     */
    public ShoutcastServer(int port, String title) throws IOException {
        this.title = title;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ShoutcastServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stops serving and drops the listeners.
     */
    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    /**
     * "current,status,peak,max,unique,bitrate,title" in the body, as SHOUTcast v1 writes it;
     * status is 1, the server being its own source.
     */
    private void status(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            figures = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + BITRATE + "," + title;
        }
        byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /**
     * Arguments: port and title.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: ShoutcastServer PORT TITLE");
            System.exit(2);
        }
        ShoutcastServer server = new ShoutcastServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Streaming \"" + args[1] + "\" at http://localhost:" + server.getPort() + "/stream");
    }
}
