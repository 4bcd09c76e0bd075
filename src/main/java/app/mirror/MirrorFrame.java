/*
 * One protocol frame as produced by MirrorProtocol.readFrame: a type number from 0 to 255 and its
 * payload bytes.
 */
package app.mirror;

import java.util.Arrays;
import java.util.Objects;

public final class MirrorFrame {
    public final int type;
    public final byte[] payload;

    public MirrorFrame(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MirrorFrame)) {
            return false;
        }
        MirrorFrame mirrorFrame = (MirrorFrame) obj;
        // Payload arrays are compared by reference, so frames are equal only when they share the
        // same array.
        return this.type == mirrorFrame.type && Objects.equals(this.payload, mirrorFrame.payload);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.payload) + (Integer.hashCode(this.type) * 31);
    }

    @Override
    public final String toString() {
        // Prints every payload byte, which gets long for large frames.
        return "MirrorFrame(type=" + this.type + ", payload=" + Arrays.toString(this.payload) + ")";
    }
}
