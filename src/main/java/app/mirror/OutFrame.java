/*
 * Holds one outgoing frame, queued by MirrorTcpClient.sendFrame and written by the send worker;
 * droppable marks frames that may be discarded when the queue is full.
 */
package app.mirror;

import java.util.Arrays;

public final class OutFrame {
    public final boolean droppable;
    public final byte[] payload;
    public final int type;

    public OutFrame(int type, byte[] payload, boolean droppable) {
        this.type = type;
        this.payload = payload;
        this.droppable = droppable;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof OutFrame)) return false;
            OutFrame outFrame = (OutFrame) o;
            if (this.type != outFrame.type) return false;
            if (!this.payload.equals(outFrame.payload)) return false;
            return this.droppable == outFrame.droppable;
        }
        return true;
    }

    public final int hashCode() {
        // Combines type, payload contents and droppable with factor 31; for type 1, an empty
        // payload and droppable true, (1*31 + 1)*31 + 1231 = 2223.
        return Boolean.hashCode(this.droppable) + ((Arrays.hashCode(this.payload) + (Integer.hashCode(this.type) * 31)) * 31);
    }

    public final String toString() {
        String arrays = Arrays.toString(this.payload);
        return "OutFrame(type=" + this.type + ", payload=" + arrays + ", droppable=" + this.droppable + ")";
    }
}
