package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a SHOUTcast v1 (DNAS) internet radio server, which the stations' live-stream tracks point at and
 * which cannot be had here. Like the real one it serves:
 * <ul>
 * <li>{@code /} (and {@code /;}): the stream, MPEG-1 Layer III frames at the configured bitrate with {@code icy-*}
 * headers. Having no source to relay, it generates silent frames itself, paced in real time.</li>
 * <li>{@code /7.html}: the status page, HTML-wrapped CSV
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}, computed from its
 * own state: the listeners connected now, the most connected at once, its listener limit, the distinct addresses of
 * the connected listeners, its bitrate and its song. As a v1 server does, it gives this page to browsers only (a
 * User-Agent with "Mozilla"); other clients get the stream.</li>
 * <li>{@code /listen.pls}: a playlist naming its own stream URL.</li>
 * <li>{@code /NAME.mp3}: the stations' remote-file tracks, which a web server beside the real one would serve: ten
 * seconds of its frames, tagged with NAME as title, its name as artist, its song as album and this year.</li>
 * </ul>
 * Run: {@code java stubs/ShoutcastServer.java [port (8000)] [bitrate in kbit/s (128)] [song]}. Tests start it in-process
 * with {@code new ShoutcastServer(port, bitrate, song).start()} (port 0 picks a free one, see {@link #getPort()}).
 */
public final class ShoutcastServer {
    /** The listener limit, as a server's MaxUser setting. */
    public static final int MAX_LISTENERS = 32;

    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /** 1152 samples at 48 kHz. */
    private static final long FRAME_MILLIS = 24;

    private final int port;
    private final int bitrate;
    private final String song;
    private final byte[] frame;
    private final List<Socket> listeners = new ArrayList<>();
    private int peakListeners;
    private ServerSocket serverSocket;
    private Thread acceptor;

    public ShoutcastServer(int port, int bitrate, String song) {
        int index = 0;
        while (index < BITRATES.length && BITRATES[index] != bitrate) {
            index++;
        }
        if (index == 0 || index == BITRATES.length) {
            throw new IllegalArgumentException("not an MPEG-1 Layer III bitrate: " + bitrate);
        }
        this.port = port;
        this.bitrate = bitrate;
        this.song = song;
        // A mono 48 kHz frame is 144 * bitrate / 48 kHz = 3 * kbit/s bytes. With all-zero side info and no main data
        // it decodes to silence.
        frame = new byte[3 * bitrate];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        frame[2] = (byte) (index << 4 | 1 << 2); // bitrate index, 48 kHz, no padding
        frame[3] = (byte) 0xC4; // mono, original
    }

    /** Starts listening (on any free port if port was 0) and serving in background threads. */
    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "ShoutcastServer:" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port it listens on. */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and drops the connected listeners. */
    public synchronized void stop() throws IOException {
        serverSocket.close();
        // The port is let go only once the thread blocked in accept() has left it.
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket listener : new ArrayList<>(listeners)) {
            listener.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "ShoutcastServer-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String path = request.length > 1 ? request[1] : "";
            OutputStream out = s.getOutputStream();
            boolean browser = headers.getOrDefault("user-agent", "").contains("Mozilla");
            if (path.equals("/7.html") && browser) {
                respond(out, "200 OK", "text/html",
                        "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + status() + "</body></html>");
            } else if (path.equals("/listen.pls")) {
                String host = headers.getOrDefault("host", "127.0.0.1:" + getPort());
                respond(out, "200 OK", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://" + host
                        + "/\nTitle1=" + song + "\nLength1=-1\nVersion=2\n");
            } else if (path.endsWith(".mp3")) {
                recording(out, path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            } else if (path.equals("/") || path.equals("/;") || path.equals("/7.html")) {
                stream(s, out);
            } else {
                respond(out, "404 Not Found", "text/html", "<HTML><body>Not found</body></html>");
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The status page's CSV: the song comes last, as is, commas and all. */
    private synchronized String status() {
        long unique = listeners.stream().map(Socket::getInetAddress).distinct().count();
        return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique + "," + bitrate + "," + song;
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                respond(out, "503 Server Full", "text/html", "<HTML><body>Server is full</body></html>");
                return;
            }
            listeners.add(socket);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in stream\r\nicy-genre: Various\r\n"
                    + "icy-pub: 0\r\nicy-br: " + bitrate + "\r\nicy-notice1: SHOUTcast stand-in\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            long next = System.currentTimeMillis();
            while (!socket.isClosed()) {
                out.write(frame);
                out.flush();
                next += FRAME_MILLIS;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners.remove(socket);
            }
        }
    }

    private void recording(OutputStream out, String name) throws IOException {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        tag(tags, "TIT2", name);
        tag(tags, "TPE1", "Stand-in stream");
        tag(tags, "TALB", song);
        tag(tags, "TYER", String.valueOf(java.time.Year.now().getValue()));
        int size = tags.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F),
                (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        tags.writeTo(file);
        for (long millis = 0; millis < 10000; millis += FRAME_MILLIS) {
            file.write(frame);
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + file.size()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        file.writeTo(out);
        out.flush();
    }

    /** An ID3v2.3 text frame: id, size, no flags, ISO-8859-1 text. */
    private static void tag(ByteArrayOutputStream tags, String id, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = bytes.length + 1;
        tags.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        tags.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        tags.writeBytes(bytes);
    }

    private static void respond(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        int bitrate = args.length > 1 ? Integer.parseInt(args[1]) : 128;
        String song = args.length > 2 ? args[2] : "Stand-in - Silence, at " + bitrate + " kbit/s";
        ShoutcastServer server = new ShoutcastServer(port, bitrate, song);
        server.start();
        System.out.println("SHOUTcast stand-in on http://127.0.0.1:" + server.getPort() + "/ (status: /7.html, playlist: "
                + "/listen.pls), " + bitrate + " kbit/s, song: " + song);
        Thread.currentThread().join(); // serve until killed
    }
}
