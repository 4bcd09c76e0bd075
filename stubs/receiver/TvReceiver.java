package receiver;

import app.mirror.MirrorFrame;
import app.mirror.MirrorProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the TV receiver (a server, not rebuilt). It listens on this machine's loopback
 * address, takes one client at a time, reads frames (1 byte type, big-endian uint32 length,
 * payload), answers the hello (6) with OK (7), or with 8 and {"message": …} when told to refuse,
 * keeps and counts what arrives by type, can send a keyframe request (5) or an error (8), and
 * prints what it got.
 *
 * <p>Run: {@code java -cp target/classes receiver.TvReceiver [port] [refusal message]}
 */
public final class TvReceiver implements Runnable, Closeable {
    public final ServerSocket server;
    private final String refusal;
    /** Every frame received, the hello included, in order; guarded by itself. */
    private final List<MirrorFrame> frames = new ArrayList<>();
    public volatile int sessionsEnded;
    private volatile Socket client;
    private volatile DataOutputStream out;

    public TvReceiver(int port, String refusal) throws IOException {
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.refusal = refusal;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                MirrorFrame hello = MirrorProtocol.readFrame(in);
                keep(hello);
                System.out.println("TV: hello " + new String(hello.payload, StandardCharsets.UTF_8));
                if (refusal == null) {
                    send(7, new byte[0]);
                } else {
                    String message = refusal.replace("\\", "\\\\").replace("\"", "\\\"");
                    send(8, ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
                }
                while (true) {
                    keep(MirrorProtocol.readFrame(in));
                }
            } catch (IOException ended) {
                // the client closed, or the receiver was closed
            }
            sessionsEnded++;
            System.out.println("TV: session ended, frames by type " + counts());
        }
    }

    private void keep(MirrorFrame frame) {
        synchronized (frames) {
            frames.add(frame);
        }
    }

    /** A copy of every frame received so far, the hello included, in order. */
    public List<MirrorFrame> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** How many frames of each type arrived. */
    public Map<Integer, Integer> counts() {
        Map<Integer, Integer> counts = new TreeMap<>();
        for (MirrorFrame frame : frames()) {
            counts.merge(frame.type, 1, Integer::sum);
        }
        return counts;
    }

    /** Sends a frame to the connected client. */
    public synchronized void send(int type, byte[] payload) throws IOException {
        MirrorProtocol.writeFrame(out, type, payload);
    }

    /** Closes the connection to the client, as a TV that goes away. */
    public void dropClient() throws IOException {
        client.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket socket = client;
        if (socket != null) socket.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27183;
        TvReceiver receiver = new TvReceiver(port, args.length > 1 ? args[1] : null);
        System.out.println("TV: listening on " + receiver.server.getLocalSocketAddress());
        receiver.run();
    }
}
