package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' SHOUTcast stream servers (not part of the app): a small HTTP server on this
 * machine. GET /radioNNNNNN.pls returns a PLS playlist naming the stream /radioNNNNNN on this server;
 * GET /7.html returns the SHOUTcast v1 statistics line computed from the server's own state; any other
 * path streams (silent) MP3 frames at the configured bitrate until the client goes away.
 * Run it with: java stubs/StreamServer.java [port]   (default port 8000)
 */
public final class StreamServer {
    private static final int FRAME_BYTES = 417; // one MPEG-1 layer III frame at 128 kbps, 44.1 kHz

    private final HttpServer server;
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private int listeners;
    private int peakListeners;
    public volatile int maxListeners = 32;
    public volatile int bitrate = 128;
    public volatile String songTitle = "Stand-in stream";
    /** When false, /7.html is not found, as on a server that is not SHOUTcast. */
    public volatile boolean statisticsPage = true;

    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stream-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        new StreamServer(port).start();
        System.out.println("Stream server on http://localhost:" + port + "/");
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "localhost:" + server.getAddress().getPort();
        if (path.endsWith(".pls")) {
            String stream = path.substring(0, path.length() - ".pls".length());
            send(exchange, "audio/x-scpls", "[playlist]\nFile1=http://" + host + stream
                    + "\nLength1=-1\nNumberOfEntries=1\nVersion=2\n");
        } else if (path.equals("/7.html") && !statisticsPage) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if (path.equals("/7.html")) {
            send(exchange, "text/html", "<html><body>" + statistics() + "</body></html>");
        } else {
            stream(exchange);
        }
    }

    /**
     * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
     */
    private synchronized String statistics() {
        return listeners + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + "," + bitrate + ","
                + songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(FRAME_BYTES * 8L / bitrate);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
