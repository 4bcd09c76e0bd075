/*
 * Encodes and decodes the mirror wire format. A frame is one type byte, a big-endian 32-bit
 * payload length and the payload, and both reading and writing reject payloads over 10 MiB.
 * encodeHello builds the JSON hello body, toAnnexB gives encoded video a four-byte start code, and
 * parseErrorMessage pulls a readable message out of a JSON reply. The class keeps no state besides
 * its constants.
 */
package app.mirror;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import core.NullCheckUtils;
import core.SampleRateEntry;
import collections.ByteArrayUtils;
import collections.MapUtils;
import text.TextCharsets;
import util.ErrorLogger;

// MirrorFrame 是一帧：single-byte type + BE uint32(length) + payload。
public abstract class MirrorProtocol {
    /**
     * Maps each listed sample rate in Hz to its position in this descending list, from 96000 at 0
     * to 8000 at 11; an unlisted rate has no entry.
     */
    public static final Map<Integer, Integer> SAMPLE_RATE_INDEX = MapUtils.mapOf(new SampleRateEntry[]{
        new SampleRateEntry(96000, 0), new SampleRateEntry(88200, 1), new SampleRateEntry(64000, 2), new SampleRateEntry(48000, 3),
        new SampleRateEntry(44100, 4), new SampleRateEntry(32000, 5), new SampleRateEntry(24000, 6), new SampleRateEntry(22050, 7),
        new SampleRateEntry(16000, 8), new SampleRateEntry(12000, 9), new SampleRateEntry(11025, 10), new SampleRateEntry(8000, 11)});

    // 单帧负载上限（10 MiB）。
    private static final int MaxPayloadLen = 10485760;

        public static final byte[] encodeHello(HelloPayload h) throws JSONException {
        JSONObject json = new JSONObject();
        // Fixed fields are version 1, a keyframe interval of 2 that matches the video encoder
        // setting, and audio codec AAC whatever the audio flag says.
        json.put("version", 1);
        json.put("width", h.width);
        json.put("height", h.height);
        json.put("fps", h.fps);
        json.put("bitrate", h.bitrate);
        json.put("iframe_interval", 2);
        json.put("audio", h.audio);
        json.put("audio_codec", "AAC");
        json.put("audio_sample_rate", h.sampleRate);
        json.put("audio_channels", h.channels);
        json.put("device_name", h.deviceName);
        return json.toString().getBytes(TextCharsets.DEFAULT);
    }

/** 转为以 4 字节起始码 `00 00 00 01` 开头：已是则原样返回，3 字节起始码换成 4 字节，否则在前面补上起始码。 */
    public static final byte[] toAnnexB(byte[] b) {
        if (b.length >= 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1) {
            return b;
        }
        byte[] startCode = {0, 0, 0, 1};
        if (b.length >= 3 && b[0] == 0 && b[1] == 0 && b[2] == 1) {
            // Example: bytes 00 00 01 65 become 00 00 00 01 65.
            return ByteArrayUtils.concat(startCode, Arrays.copyOfRange(b, 3, b.length));
        }
        // Anything else, an empty array included, gets the four bytes prepended to an otherwise
        // unchanged copy.
        return ByteArrayUtils.concat(startCode, b);
    }

/** 从 JSON 响应体中提取错误消息（message / status 字段），缺失时返回“未知错误”。 */
    public static final String parseErrorMessage(byte[] resp) {
        Object result;
        try {
            JSONObject json = new JSONObject(new String(resp, TextCharsets.DEFAULT));
            String message = json.optString("message");
            result = message;
            // optString gives an empty string for a missing key, so an empty message falls back to
            // status and then to the fixed text; for example, {"status":"busy"} yields "busy".
            if (message.length() == 0) {
                message = json.optString("status");
                result = message;
            }
            if (message.length() == 0) {
                result = "未知错误";
            }
        } catch (Throwable t) {
            result = ErrorLogger.failure(t);
        }
        // After a parse failure, result holds whatever ErrorLogger.failure returned; the fixed
        // text is returned whenever exceptionOrNull reports a non-null value for result.
        return (String) (NullCheckUtils.exceptionOrNull(result) == null ? result : "未知错误");
    }

/** 阻塞读一帧：1B type + BE uint32 length + payload（DataInputStream 已 fully-read）。 */
    public static final MirrorFrame readFrame(DataInputStream dataInputStream) throws IOException {
        int type = dataInputStream.readUnsignedByte();
        // The mask reads the length as unsigned, so bytes FF FF FF FF give 4294967295, which fails
        // the limit check instead of becoming -1.
        long length = dataInputStream.readInt() & 0xffffffffL;
        if (length > MaxPayloadLen) {
            throw new OutputSpaceException("Mirror frame length " + length + " exceeds limit " + MaxPayloadLen);
        }
        // The cast cannot overflow because length is at most 10485760 here; a zero length yields
        // an empty array and skips the read.
        byte[] payload = new byte[(int) length];
        if (length > 0) {
            dataInputStream.readFully(payload);
        }
        return new MirrorFrame(type, payload);
    }

/** 写一帧并 flush：1B type + BE uint32 length + payload。 */
    public static final void writeFrame(DataOutputStream dataOutputStream, int type, byte[] payload) throws IOException {
        if (type < 0 || type >= 256) {
            throw new IllegalArgumentException("Frame type must be 0..255, got " + type);
        }
        if (payload.length > MaxPayloadLen) {
            throw new IllegalArgumentException("Payload too large: " + payload.length);
        }
        dataOutputStream.writeByte(type);
        dataOutputStream.writeInt(payload.length);
        if (payload.length != 0) {
            dataOutputStream.write(payload);
        }
        // Flushes after every frame so the frame leaves the stream's buffer at once.
        dataOutputStream.flush();
    }
}
