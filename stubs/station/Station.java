// The station stand-in: a small SHOUTcast-style radio station on 127.0.0.1 (a remote file, an endless live stream
// and its /7.html statistics page) that replaces a real internet station for runs and tests on this machine.
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class Station {
    // 16-bit mono PCM at 8 kHz: 128 kbps. One second holds a whole number of cycles, so it loops seamlessly.
    private static final int RATE = 8000;
    private static final int BITS = 16;
    private static final int TONE_HZ = 440;
    private static final String SONG_TITLE = "Sine tone " + TONE_HZ + " Hz";
    private static final int MAX_LISTENERS = Integer.getInteger("station.maxListeners", 32);
    private static final byte[] SECOND = tone();
    private static Station running;

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private Station() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("station.port", 8216)), 0);
        server.createContext("/remote.wav", this::remoteFile);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::statistics);
        // Each stream listener holds a thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized Station start() {
        if (running == null) {
            try {
                running = new Station();
            } catch (IOException e) {
                throw new IllegalStateException("The station could not start", e);
            }
        }
        return running;
    }

    private static byte[] tone() {
        ByteBuffer pcm = ByteBuffer.allocate(RATE * BITS / 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) {
            pcm.putShort((short) (Math.sin(2 * Math.PI * TONE_HZ * i / RATE) * 0.5 * Short.MAX_VALUE));
        }
        return pcm.array();
    }

    private static byte[] wavHeader(int dataLength) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        h.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        h.putInt(RATE).putInt(RATE * BITS / 8).putShort((short) (BITS / 8)).putShort((short) BITS);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return h.array();
    }

    private void remoteFile(HttpExchange exchange) throws IOException {
        // Three seconds of the tone.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 44 + 3 * SECOND.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader(3 * SECOND.length));
            for (int i = 0; i < 3; i++) {
                out.write(SECOND);
            }
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // A stream has no end: the header gives the largest length it can hold.
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            // Sent in real time, about two seconds ahead of the listener, until the listener goes.
            for (long due = System.currentTimeMillis(); ; due += 1000) {
                out.write(SECOND);
                out.flush();
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // The listener went, or the station stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void statistics(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // Stream status 1: the station always has its source (the tone) while it serves.
            body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + RATE * BITS / 1000 + "," + SONG_TITLE;
        }
        byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}
