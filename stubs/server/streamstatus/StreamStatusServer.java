package streamstatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for a live stream's server, on this machine only. It serves an endless stream at
 * /stream and the status page /7.html, whose body is the seven values current listeners, stream
 * status, peak listeners, maximum listeners, unique listeners, bitrate and song title, all from
 * its own state: the listeners are the clients connected to /stream now.
 *
 * Run: java stubs/server/streamstatus/StreamStatusServer.java PORT "Song title"
 */
public final class StreamStatusServer {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;

    private final HttpServer server;
    /**
     * The connected listeners by address, with how many connections each has.
     */
    private final Map<String, Integer> listeners = new HashMap<>();
    private volatile String songTitle;
    private volatile boolean running = true;
    private int current;
    private int peak;

    public StreamStatusServer(int port, String songTitle) throws IOException {
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
                    + BITRATE + "," + songTitle + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Sends silence until the listener leaves, counting it while it listens.
     */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.merge(address, 1, Integer::sum);
            current++;
            peak = Math.max(peak, current);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] silence = new byte[BITRATE * 1000 / 8 / 10];
            while (running) {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                current--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8000;
        String title = (args.length > 1) ? args[1] : "";
        StreamStatusServer server = new StreamStatusServer(port, title);
        System.out.println("Stream: http://127.0.0.1:" + server.port() + "/stream, status: http://127.0.0.1:"
                + server.port() + "/7.html");
    }
}
