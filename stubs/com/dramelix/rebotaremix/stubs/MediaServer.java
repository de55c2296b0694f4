// Stand-in for the web and SHOUTcast media server that can't be had here (see the class comment); test class path only.
package com.dramelix.rebotaremix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN (test class path only): the web and SHOUTcast server that the playlists' network tracks
 * name, which can't be had here. On a loopback port it serves
 * - /NAME: the file NAME of its folder;
 * - /stream: a live stream that loops the folder's song.wav in real time (a WAV header with an
 *   open length, then its samples again and again) and counts its connected listeners;
 * - /7.html: the SHOUTcast status line "current,status,peak,max,unique,bitrate,song" inside
 *   &lt;body&gt;, computed from the stream's state: current and unique (by client address)
 *   listeners now, the peak of current, the max setting, status 1 while song.wav exists, the
 *   bitrate read from song.wav's header, and the song title setting.
 * A listener past the max gets 503.
 */
public class MediaServer {
    private static final String SOURCE = "song.wav";
    /**
     * sox writes the canonical 44-byte WAV header; the samples follow it.
     */
    private static final int HEADER_SIZE = 44;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The connected stream listeners, each with its client address.
     */
    private final Map<HttpExchange, InetAddress> listeners = new HashMap<>();
    private int peakListeners;
    private volatile int maxListeners = 32;
    private volatile String songTitle = "";

    /**
     * Binds 127.0.0.1:port (0: any free port) and serves folder once started.
     */
    public MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStats);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    /**
     * Closes the port and drops every listener.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The current song that 7.html names.
     */
    public void setSongTitle(String title) {
        songTitle = title;
    }

    /**
     * How many listeners /stream takes at once (32 unless set).
     */
    public void setMaxListeners(int max) {
        maxListeners = max;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if(name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File source = new File(folder, SOURCE);
        if(!source.isFile()) {
            send(exchange, 404, "text/plain", "No source".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized(listeners) {
            if(listeners.size() >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            byte[] wav = Files.readAllBytes(source.toPath());
            byte[] header = Arrays.copyOf(wav, HEADER_SIZE);
            // A stream has no end: the RIFF and data lengths say "unknown".
            Arrays.fill(header, 4, 8, (byte) 0xff);
            Arrays.fill(header, 40, 44, (byte) 0xff);
            int chunk = Math.max(1, byteRate(wav) / 10);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            for(int at = HEADER_SIZE; ; at = at + chunk < wav.length ? at + chunk : HEADER_SIZE) {
                out.write(wav, at, Math.min(chunk, wav.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch(IOException | InterruptedException e) {
            // The listener left, or the server stopped.
        } finally {
            synchronized(listeners) {
                listeners.remove(exchange);
            }
            exchange.close();
        }
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        File source = new File(folder, SOURCE);
        boolean onAir = source.isFile();
        int bitrate = onAir ? byteRate(Files.readAllBytes(source.toPath())) * 8 / 1000 : 0;
        String line;
        synchronized(listeners) {
            line = listeners.size() + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners.values()).size() + "," + bitrate + "," + songTitle;
        }
        String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bytes per second, from the WAV header (little-endian at offset 28).
     */
    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
