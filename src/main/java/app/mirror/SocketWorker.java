/*
 * Body of the three MirrorTcpClient threads, chosen by kind: 0 drains outQueue to the socket, 1
 * reads incoming frames, and any other kind sends heartbeats. Each loops while the owner's running
 * flag holds and exits at once if the stream it needs is null. The send and heartbeat workers
 * share one output stream and lock it for each frame, so their writes never interleave. A worker
 * that fails while running is true clears the flag and passes a prefixed message to errorHandler;
 * after disconnect the flag is false, so errors end the thread silently.
 */
package app.mirror;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.TimeUnit;

import embedding.Strings;

public final class SocketWorker implements Runnable {
    public final MirrorTcpClient owner;
    public final int kind;

    public SocketWorker(MirrorTcpClient mirrorTcpClient, int kind) {
        this.kind = kind;
        owner = mirrorTcpClient;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final MirrorTcpClient client = this.owner;
                DataOutputStream output = client.output;
                if (output != null) {
                    try {
                        while (client.running) {
                            // The 100 ms timeout lets the loop notice running turning false even
                            // when no frame arrives.
                            OutFrame outFrame = client.outQueue.poll(100L, TimeUnit.MILLISECONDS);
                            if (outFrame == null) continue;
                            synchronized (output) {
                                MirrorProtocol.writeFrame(
                                        output,
                                        outFrame.type,
                                        outFrame.payload
                                );
                            }
                            // Only types 1 and 2 count toward sentFrames.
                            int t = outFrame.type;
                            if (t != 1
                                    && t != 2) continue;
                            client.stats.sentFrames.incrementAndGet();
                        }
                    }catch (InterruptedException ignored) {
                    }catch (Exception e) {
                        if (client.running) {
                            String message = Strings.concat("发送失败: ", e.getMessage());
                            client.running = false;
                            client.errorHandler.onMessage(message);
                        }
                    }
                }
                return;
            }
            case 1: {
                final MirrorTcpClient client = this.owner;
                DataInputStream input = client.input;
                if (input != null) {
                    try {
                        while (client.running) {
                            // Blocks until a whole frame arrives; the socket's 15-second read
                            // timeout throws here if the TV stays silent.
                            MirrorFrame mirrorFrame = MirrorProtocol.readFrame(input);
                            int frameType = mirrorFrame.type;
                            // Type 5 runs the client's callback, and type 8 carries a TV error and
                            // ends the session; other types are ignored.
                            if(frameType == 5) client.callback.call();
                            else if (frameType == 8) {
                                String message = "TV 报错: " + MirrorProtocol.parseErrorMessage(mirrorFrame.payload);
                                client.running = false;
                                client.errorHandler.onMessage(message);
                            }
                        }
                    }catch (Exception e) {
                        if (client.running) {
                            String message = Strings.concat("连接断开: ", e.getMessage());
                            client.running = false;
                            client.errorHandler.onMessage(message);
                        }
                    }
                }
                return;
            }
            default: {
                final MirrorTcpClient client = this.owner;
                DataOutputStream output = client.output;
                if (output != null) {
                    try {
                        while (client.running) {
                            // Sends one empty type 4 frame every 2 seconds; running is checked
                            // again after the sleep so that no heartbeat follows a stop.
                            Thread.sleep(2000L);
                            if (!client.running) return;
                            synchronized (output) {
                                MirrorProtocol.writeFrame(output, 4, new byte[0]);
                            }
                        }
                    }catch (InterruptedException ignored) {
                    }catch (Exception e) {
                        if (client.running) {
                            String message = Strings.concat("心跳失败: ", e.getMessage());
                            client.running = false;
                            client.errorHandler.onMessage(message);
                        }
                    }
                }
                return;
            }
        }
    }
}
