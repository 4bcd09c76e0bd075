/*
 * Runs one of two actions for MirrorService, chosen by kind. Kind 0 answers a TV keyframe request
 * by forcing a sync frame and resending the codec configuration. Any other kind reports that
 * screen capture was interrupted and stops the service. Both paths return NoResult.INSTANCE.
 */
package app.mirror;

import android.media.MediaCodec;
import android.os.Bundle;
import android.util.Log;

import bridge.MirrorEvents;

import com.mucast.mucast_client.mirror.MirrorService;

import collections.ByteArrayUtils;
import core.NoResult;
import util.ErrorLogger;
import functions.NoArgFunction;

public final class ResendConfigAction implements NoArgFunction {
    public final int kind;
    public final MirrorService service;

    public ResendConfigAction(MirrorService mirrorService, int kind) {
        this.kind = kind;
        this.service = mirrorService;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                // TV 收到 KEYFRAME_REQ：下发 CONFIG + 强制一个 IDR。
                // 1) 强制编码器立刻出一个关键帧（不用等 I 帧间隔）
                VideoEncoder encoder = this.service.videoEncoder;
                if (encoder != null) {
                    // A failing setParameters call is logged and does not prevent the
                    // configuration resend below.
                    try {
                        Bundle params = new Bundle();
                        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        MediaCodec codec = encoder.codec;
                        if (codec != null) codec.setParameters(params);
                    } catch (Throwable t) {
                        ErrorLogger.failure(t);
                    }

                    // 2) 立刻重发 SPS/PPS（只在 TV 主动要求时发送）
                    byte[] sps = encoder.sps;
                    if (sps != null) {
                        byte[] pps = encoder.pps;
                        // Each parameter set is converted to Annex B, and PPS is appended after
                        // SPS when present; with no SPS, nothing is resent.
                        byte[] config = MirrorProtocol.toAnnexB(sps);
                        if (pps != null) {
                            config = ByteArrayUtils.concat(config, MirrorProtocol.toAnnexB(pps));
                        }
                        Log.i("MuCastMirror", "resending CONFIG after KEYFRAME_REQ (" + config.length + "B)");
                        // Sent as type 3 and reliable, so it is queued with the blocking put and
                        // is not dropped when the queue is full.
                        encoder.sink.sendFrame(3, config, true);
                    }
                }
                return NoResult.INSTANCE;
            }
            default: {
                // 屏幕投影被系统停止
                MirrorEvents.send(MirrorEvents.error("屏幕采集已被系统中断"));
                this.service.stopSelf();
                return NoResult.INSTANCE;
            }
        }
    }
}
