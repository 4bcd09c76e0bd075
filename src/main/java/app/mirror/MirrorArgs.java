/*
 * Immutable start parameters for one mirroring session: target host and port, video size, bitrate
 * and frame rate, the audio switch, sample rate, channel count and device name. equals, hashCode
 * and toString cover all ten fields, so two instances built from the same values compare equal and
 * hash alike, which lets them serve as map keys.
 */
package app.mirror;

import java.util.Objects;

/**
 * 一次镜像会话的启动参数。
 */
public final class MirrorArgs {
    public final String host;
    public final int port;
    public final int width;
    public final int height;
    public final int bitrate;
    public final int fps;
    public final boolean audioEnabled;
    public final int sampleRate;
    public final int channels;
    public final String deviceName;

    public MirrorArgs(String host, int port, int width, int height, int bitrate, int fps, boolean audioEnabled, int sampleRate, int channels, String deviceName) {
        this.host = host;
        this.port = port;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
        this.audioEnabled = audioEnabled;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.deviceName = deviceName;
    }

    @Override
    public final boolean equals(Object obj) {
        // Identity short-circuits the comparison; anything that is not a MirrorArgs, null
        // included, is unequal.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MirrorArgs)) {
            return false;
        }
        MirrorArgs other = (MirrorArgs) obj;
        // Strings go through Objects.equals, so two null hosts or two null device names count as
        // equal.
        return Objects.equals(this.host, other.host)
                && this.port == other.port
                && this.width == other.width
                && this.height == other.height
                && this.bitrate == other.bitrate
                && this.fps == other.fps
                && this.audioEnabled == other.audioEnabled
                && this.sampleRate == other.sampleRate
                && this.channels == other.channels
                && Objects.equals(this.deviceName, other.deviceName);
    }

    @Override
    public final int hashCode() {
        // Combines host and then each later field with the multiply-by-31 pattern; deviceName is
        // added last, with no final multiply.
        int result = this.host.hashCode() * 31;
        result = (Integer.hashCode(this.port) + result) * 31;
        result = (Integer.hashCode(this.width) + result) * 31;
        result = (Integer.hashCode(this.height) + result) * 31;
        result = (Integer.hashCode(this.bitrate) + result) * 31;
        result = (Integer.hashCode(this.fps) + result) * 31;
        result = (Boolean.hashCode(this.audioEnabled) + result) * 31;
        result = (Integer.hashCode(this.sampleRate) + result) * 31;
        result = (Integer.hashCode(this.channels) + result) * 31;
        return this.deviceName.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Lists every field by name, in declaration order.
        return "MirrorArgs(host=" + host + ", port=" + port + ", width=" + width + ", height=" + height + ", bitrate=" + bitrate + ", fps="
                + fps + ", audioEnabled=" + audioEnabled + ", sampleRate=" + sampleRate + ", channels=" + channels + ", deviceName=" + deviceName + ")";
    }
}
