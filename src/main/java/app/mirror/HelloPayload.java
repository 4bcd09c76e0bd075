/*
 * Immutable value describing a session's video settings, audio settings and device name, with
 * equality, hashing and a text form over all fields. MirrorProtocol.encodeHello turns it into the
 * JSON hello body. The keyframe interval is not a field but the constant 2, which still appears in
 * hashCode and toString.
 */
package app.mirror;

import java.util.Objects;

public final class HelloPayload {
    public final int width;
    public final int height;
    public final int fps;
    public final int bitrate;
    public final boolean audio;
    public final int sampleRate;
    public final int channels;
    public final String deviceName;

    public HelloPayload(int width, int height, int fps, int bitrate, boolean audio, int sampleRate, int channels, String deviceName) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.audio = audio;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.deviceName = deviceName;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same object is equal at once; otherwise every field must match, with deviceName
        // compared through Objects.equals.
        if (this != obj) {
            if (!(obj instanceof HelloPayload)) {
                return false;
            }
            HelloPayload helloPayload = (HelloPayload) obj;
            if (this.width != helloPayload.width || this.height != helloPayload.height || this.fps != helloPayload.fps || this.bitrate != helloPayload.bitrate || this.audio != helloPayload.audio || this.sampleRate != helloPayload.sampleRate || this.channels != helloPayload.channels || !Objects.equals(this.deviceName, helloPayload.deviceName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds in one field at a time in declaration order, using the usual multiply-by-31
        // pattern.
        int result = Integer.hashCode(this.width) * 31;
        result = (Integer.hashCode(this.height) + result) * 31;
        result = (Integer.hashCode(this.fps) + result) * 31;
        result = (Integer.hashCode(this.bitrate) + result) * 31;
        // Mixes in the fixed keyframe interval 2 so the hash follows the same order as toString,
        // where iframeInterval=2 sits between bitrate and audio.
        result = (Integer.hashCode(2) + result) * 31;
        result = (Boolean.hashCode(this.audio) + result) * 31;
        result = (Integer.hashCode(this.sampleRate) + result) * 31;
        result = (Integer.hashCode(this.channels) + result) * 31;
        return this.deviceName.hashCode() + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("HelloPayload(width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", fps=");
        sb.append(this.fps);
        sb.append(", bitrate=");
        sb.append(this.bitrate);
        // Prints the constant interval 2 as though it were a field.
        sb.append(", iframeInterval=2, audio=");
        sb.append(this.audio);
        sb.append(", sampleRate=");
        sb.append(this.sampleRate);
        sb.append(", channels=");
        sb.append(this.channels);
        sb.append(", deviceName=");
        sb.append(this.deviceName);
        sb.append(")");
        return sb.toString();
    }
}
