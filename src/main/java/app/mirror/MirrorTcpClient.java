/*
 * Manages one TCP session to a TV receiver. connect opens the socket, exchanges a hello handshake,
 * then starts three daemon SocketWorker threads: one sends queued frames, one reads incoming
 * frames and one sends heartbeats. Producers call sendFrame, which only enqueues into outQueue, so
 * socket writes stay on the send thread. All threads share the volatile running flag. It turns
 * true only after a successful handshake, and a worker that fails while it is set clears it and
 * reports through errorHandler. disconnect clears the flag, interrupts the workers and closes the
 * socket.
 */
package app.mirror;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import collections.CollectionUtils;

import util.ErrorLogger;

public final class MirrorTcpClient {
    public final HelloPayload hello;
    public final String host;
    public DataInputStream input;
    public DataOutputStream output;
    public final StopMessageHandler errorHandler;
    /**
     * Bounded at 120 frames; sendFrame decides whether a frame waits for space or is dropped when
     * the queue is full.
     */
    public final LinkedBlockingQueue<OutFrame> outQueue;
    public Thread recvThread;
    public Thread sendThread;
    public Socket socket;
    public final FrameSink stats;
    /**
     * Checked by every worker loop; false before connect succeeds and after any failure or
     * disconnect.
     */
    public volatile boolean running;
    public final int port;
    /**
     * Invoked from the receive thread each time a type 5 frame arrives.
     */
    public final ResendConfigAction callback;
    public Thread heartbeatThread;

    public MirrorTcpClient(String host, int port, HelloPayload hello, FrameSink stats, ResendConfigAction callback, StopMessageHandler errorHandler) {
        this.host = host;
        this.port = port;
        this.hello = hello;
        this.stats = stats;
        this.callback = callback;
        this.errorHandler = errorHandler;
        this.outQueue = new LinkedBlockingQueue<>(120);
    }

    /**
     * running is cleared first so that workers hit by the interrupts and the socket close below
     * exit without reporting an error. Closing the socket also unblocks the receive thread's read.
     */
    public final void disconnect() {
        this.running = false;
        for (Thread thread : CollectionUtils.listOf(new Thread[]{this.sendThread, this.recvThread, this.heartbeatThread})) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        try {
            Socket socket = this.socket;
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable th) {
            ErrorLogger.failure(th);
        }
        this.socket = null;
        this.input = null;
        this.output = null;
    }

    public final synchronized void connect() {
        try {
            Socket socket = new Socket();
            socket.setTcpNoDelay(true);
            // A read that waits 15 seconds without data throws, and the receive worker reports
            // this as a lost connection; the 8000 ms below bounds only the connect.
            socket.setSoTimeout(15000);
            socket.connect(new InetSocketAddress(this.host, this.port), 8000);
            this.socket = socket;
            this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            MirrorProtocol.writeFrame(this.output, 6, MirrorProtocol.encodeHello(this.hello));
            MirrorFrame reply = MirrorProtocol.readFrame(this.input);
            int frameType = reply.type;
            // Type 7 is success and type 8 is a rejection whose payload carries a message; any
            // other type fails, e.g. type 3 is reported as "0x03".
            if (frameType != 7) {
                if (frameType != 8) {
                    throw new IOException("握手异常: 期望 OK(0x07)，收到 0x" + String.format("%02x", reply.type));
                }
                throw new IOException("TV 拒绝握手: " + MirrorProtocol.parseErrorMessage(reply.payload));
            }
            // Set before the workers start, since each worker loop ends at once while running is
            // false.
            this.running = true;
            Thread sendThread = new Thread(new SocketWorker(this, 0), "mirror-tcp-send");
            sendThread.setDaemon(true);
            sendThread.start();
            this.sendThread = sendThread;
            Thread recvThread = new Thread(new SocketWorker(this, 1), "mirror-tcp-recv");
            recvThread.setDaemon(true);
            recvThread.start();
            this.recvThread = recvThread;
            Thread heartbeatThread = new Thread(new SocketWorker(this, 2), "mirror-tcp-heartbeat");
            heartbeatThread.setDaemon(true);
            heartbeatThread.start();
            this.heartbeatThread = heartbeatThread;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void sendFrame(int type, byte[] payload, boolean reliable) {
        if (this.running) {
            // Only type 1 frames sent unreliably may be dropped; every other frame waits for queue
            // space.
            boolean droppable = type == 1 && !reliable;
            OutFrame outFrame = new OutFrame(type, payload, droppable);
            if (!droppable) {
                try {
                    // Blocks while the queue holds 120 frames; an interrupt here is logged and the
                    // frame is lost.
                    this.outQueue.put(outFrame);
                    return;
                } catch (Throwable th) {
                    ErrorLogger.failure(th);
                    return;
                }
            } else if (!this.outQueue.offer(outFrame)) {
                this.stats.droppedFrames.incrementAndGet();
            }
        }
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
