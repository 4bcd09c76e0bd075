/*
 * Runs one of several jobs chosen by kind on whatever thread executes it, casting target to the
 * type that job needs. Kind 2 builds the mirroring pipeline on a MirrorService: it connects the
 * TCP client first, then starts the video encoder, whose output thread is another instance with
 * kind 1, then the virtual display and optional audio. Kinds 0 and 1 are drain loops that pull
 * encoded buffers from a MediaCodec until the owner's running flag goes false, and push them to a
 * sink with a type tag. Kind 4 re-posts itself so a queue is worked through one task at a time,
 * and the remaining kinds forward framework callbacks.
 */
package app.mirror

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodec
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Trace
import android.util.Log

import androidx.core.provider.FontsContractCompat
import androidx.lifecycle.B_2
import androidx.lifecycle.Lifecycle

import bridge.MirrorEvents

import com.mucast.mucast_client.mirror.MirrorService

import java.io.Serializable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import G0.h_2

import n.V_2

/**
 * 按 kind 分派的 Runnable：音视频编码输出循环、投屏管线启动、事件投递，以及若干框架回调。
 */
class MirrorRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : Runnable {
    override fun run() {
        // kind and target must agree, since a mismatched pair fails with ClassCastException at the
        // cast before any work is done.
        when (kind) {
            0 -> runAudio(target as AudioCodecState)
            1 -> runVideo(target as VideoEncoder)
            2 -> runStreamPipeline(target as MirrorService)
            3 -> runDeliver(target)
            4 -> runSerialSlot(target as h_2)
            5 -> (target as J0.b_2).b.f.prefetchDefaultFontManager()
            6 -> runFontLoad(target as Q.q_2)
            7 -> runDelayedPause(target as B_2)
            8 -> runPending(target as c.k_2)
            9 -> i.i_2.a(target as i.i_2)
            10 -> (target as io.flutter.plugin.platform.t_2).e(false)
            11 -> runRecreate(target as Activity)
            12 -> (target as O0.l_2).b.notImplemented()
            else -> target as V_2
        }
    }

    /**
     * Blocks its thread until state.running is false, polling with a 10 ms timeout so a cleared
     * flag is noticed within one timeout; any negative index, including format-change notices, is
     * skipped.
     */
    private fun runAudio(state: AudioCodecState) {
        // A null codec means there is nothing to drain, so the loop never starts.
        val codec = state.codec ?: return
        while (state.running) {
            val index = codec.dequeueOutputBuffer(state.bufferInfo, 10_000)
            if (index < 0) continue
            val buffer = codec.getOutputBuffer(index)
            if (buffer != null && state.bufferInfo.size > 0) {
                // Copies exactly the valid region given by bufferInfo; the bytes must be copied
                // out before releaseOutputBuffer hands the buffer back to the codec.
                val raw = ByteArray(state.bufferInfo.size)
                buffer.position(state.bufferInfo.offset)
                buffer.limit(state.bufferInfo.offset + state.bufferInfo.size)
                buffer.get(raw)
                // MediaCodec 输出的 AAC 不带头，补 7 字节 ADTS 头（AAC LC、无 CRC）。
                val freqIndex = MirrorProtocol.SAMPLE_RATE_INDEX[state.sampleRate] ?: 4
                // Channels are clamped to 1..2, so the high channel bit packed into the third
                // header byte is always 0.
                val channelConfig = state.channels.coerceIn(1, 2)
                // The ADTS length counts the 7 header bytes too; for example, a 100-byte AAC frame
                // gives 107.
                val frameLength = raw.size + 7
                // The 13-bit length is split across bytes: for 107, bits 12–11 go into byte 3 as
                // 0, (107 shr 3) = 13 fills byte 4, and (107 and 7) = 3 shifted left by 5, or
                // 0x1f, gives 127 in byte 5.
                val adts = byteArrayOf(
                    -1,
                    -15,
                    ((freqIndex shl 2) or 0x40 or ((channelConfig shr 2) and 1)).toByte(),
                    (((channelConfig and 3) shl 6) or ((frameLength shr 11) and 3)).toByte(),
                    ((frameLength shr 3) and 0xff).toByte(),
                    (((frameLength and 7) shl 5) or 0x1f).toByte(),
                    252.toByte(),
                )
                val payload = adts + raw
                // Tag 2 marks audio for the sink, and audio frames are never flagged as key
                // frames.
                state.sink.sendFrame(2, payload, false)
            }
            // Every dequeued buffer goes back to the codec whether or not it was sent; negative
            // indices never reach here.
            codec.releaseOutputBuffer(index, false)
        }
    }

    /**
     * Same drain pattern as the audio loop, but it also tracks codec configuration: SPS/PPS from a
     * format change or from a codec-config buffer are stored on the encoder and sent through
     * sendConfig, while key frames carry codecConfig in front.
     */
    private fun runVideo(encoder: VideoEncoder) {
        val codec = encoder.codec ?: return
        while (encoder.running) {
            val index = codec.dequeueOutputBuffer(encoder.bufferInfo, 10_000)
            when {
                // No output within the 10 ms timeout, so yield and poll again; other negative
                // codes match no branch and are ignored.
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> Thread.yield()
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.outputFormat
                    // duplicate() leaves the format's own buffer position untouched, so
                    // remaining() bytes are copied without consuming them.
                    val csd0 = format.getByteBuffer("csd-0")?.let { buffer ->
                        ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
                    }
                    val csd1 = format.getByteBuffer("csd-1")?.let { buffer ->
                        ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
                    }
                    // Config is sent only when both csd-0 and csd-1 exist, each converted by
                    // MirrorProtocol.toAnnexB and joined in SPS-then-PPS order.
                    if (csd0 != null && csd1 != null) {
                        encoder.sps = csd0
                        encoder.pps = csd1
                        encoder.sendConfig("format-changed", MirrorProtocol.toAnnexB(csd0) + MirrorProtocol.toAnnexB(csd1))
                    } else {
                        Log.i(
                            "MuCastMirror",
                            "output format changed without csd (sps=${csd0 != null}, pps=${csd1 != null})",
                        )
                    }
                }
                index >= 0 -> {
                    val isConfig = encoder.bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    val buffer = codec.getOutputBuffer(index)
                    if (buffer != null && encoder.bufferInfo.size > 0) {
                        val frame = ByteArray(encoder.bufferInfo.size)
                        buffer.position(encoder.bufferInfo.offset)
                        buffer.limit(encoder.bufferInfo.offset + encoder.bufferInfo.size)
                        buffer.get(frame)
                        if (isConfig) {
                            // 仅在尚未发送配置时缓存配置帧
                            if (!encoder.configSent) {
                                encoder.sps = frame
                                encoder.pps = null
                                encoder.sendConfig("codec-config-buffer", MirrorProtocol.toAnnexB(frame))
                            }
                        } else {
                            val isKey = encoder.bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                            // 关键帧前拼接编码配置
                            val payload = if (isKey) encoder.codecConfig?.let { it + frame } ?: frame else frame
                            // Tag 1 marks video, and the key flag is passed through to the sink.
                            encoder.sink.sendFrame(1, payload, isKey)
                            encoder.stats.encodedFrames.incrementAndGet()
                            // keyFrameRequested only gates this one-time log of the first sent
                            // video frame, key or not.
                            if (!encoder.keyFrameRequested) {
                                encoder.keyFrameRequested = true
                                Log.i("MuCastMirror", "first video frame: ${payload.size}B key=$isKey")
                            }
                        }
                    }
                    // Released after copying, including config buffers and zero-size buffers.
                    codec.releaseOutputBuffer(index, false)
                }
            }
        }
    }

    /**
     * Each throwIfCancelled between stages lets a stop abort setup into the catch below; every
     * resource is assigned to the service as soon as it exists, before the next check.
     */
    private fun runStreamPipeline(service: MirrorService) {
        try {
            val mediaProjectionManager = service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = mediaProjectionManager.getMediaProjection(
                service.resultCode,
                service.projectionIntent!!,
            )
                ?: throw IllegalStateException("getMediaProjection 返回 null")
            service.projection = projection
            service.throwIfCancelled()

            // 先连上接收端，成功后才启动编码器和虚拟屏；连接失败则不起编码管线。
            service.frameSink.bitrateBps = service.args.bitrate
            service.frameSink.audioEnabled = service.args.audioEnabled
            val helloPayload = HelloPayload(
                service.args.width,
                service.args.height,
                service.args.fps,
                service.args.bitrate,
                service.args.audioEnabled,
                service.args.sampleRate,
                service.args.channels,
                service.args.deviceName,
            )
            val client = MirrorTcpClient(
                service.args.host,
                service.args.port,
                helloPayload,
                service.frameSink,
                ResendConfigAction(service, 0),
                StopMessageHandler(service),
            )
            client.connect()
            service.tcpClient = client
            service.throwIfCancelled()

            val sink = MultiHandler(0, client)
            val videoEncoder = VideoEncoder(
                service.args.width,
                service.args.height,
                service.args.bitrate,
                service.args.fps,
                sink,
                service.frameSink,
            )
            // The input surface must be created before start(), and the codec must be started
            // before running is set and the drain thread begins polling it.
            val inputSurface = videoEncoder.createInputSurface()
            videoEncoder.codec?.start()
            videoEncoder.running = true
            // Daemon thread running the kind 1 loop, which ends once running is cleared.
            videoEncoder.thread = Thread(MirrorRunnable(1, videoEncoder), "mirror-h264-out").apply {
                isDaemon = true
                start()
            }
            service.videoEncoder = videoEncoder

            val densityDpi = service.resources.displayMetrics.densityDpi
            val onError = ResendConfigAction(service, 1)
            val displayMirror = ProjectionSession(
                projection,
                service.args.width,
                service.args.height,
                densityDpi,
                inputSurface,
                onError,
            )
            // The callback is registered before createVirtualDisplay, as newer Android versions
            // refuse to create a projection display without one.
            projection.registerCallback(displayMirror.callback, displayMirror.handler)
            // AUTO_MIRROR onto the encoder's input surface feeds the screen straight into the
            // video encoder at the requested size and density.
            displayMirror.display = projection.createVirtualDisplay(
                "MuCast-Mirror",
                service.args.width,
                service.args.height,
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                inputSurface,
                null,
                null,
            )
            service.videoProjection = displayMirror
            service.throwIfCancelled()

            // 音频采集启动失败时降级为纯视频
            if (service.args.audioEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    service.startAudio(projection)
                } catch (error: Exception) {
                    Log.w("MuCastMirror", "音频采集启动失败，降级为纯视频", error)
                    // Partial audio setup is torn down and audio is disabled on the sink so the
                    // stream carries on with video only; errors from stop() are swallowed by
                    // runCatching.
                    runCatching { service.audioEncoder?.stop() }
                    service.audioEncoder = null
                    service.audioCapture = null
                    service.frameSink.audioEnabled = false
                }
            }
            service.throwIfCancelled()

            // The streaming state is reported only after every stage has succeeded and no
            // cancellation was seen.
            MirrorEvents.send(mapOf("type" to "state", "status" to "streaming"))
        } catch (error: Exception) {
            service.releaseResources()
            // The error event is suppressed when stopRequested is set; cleanup and stopSelf run in
            // both cases.
            if (!service.stopRequested) {
                MirrorEvents.send(MirrorEvents.error("投屏失败: ${error.message ?: error.javaClass.simpleName}"))
            }
            service.stopSelf()
        }
    }

    private fun runDeliver(message: Any) {
        // Does nothing when lastState is null; otherwise message must be Serializable or the cast
        // throws.
        MirrorService.lastState?.a(message as Serializable)
    }

    // 串行执行队列中的下一个任务，队列非空时再次调度自身。
    private fun runSerialSlot(slot: h_2) {
        // gate allows at most one instance to run a task at a time; a run that loses compareAndSet
        // returns at once, and the winner reschedules in finally.
        val gate: AtomicBoolean = slot.c
        val queue: ConcurrentLinkedQueue<Runnable> = slot.b
        val executor: Executor = slot.a
        if (!gate.compareAndSet(false, true)) return
        try {
            // One task per run lets other executor work interleave; if the task throws, finally
            // still clears gate and reschedules before the exception propagates.
            queue.poll()?.run()
        } finally {
            gate.set(false)
            if (queue.isNotEmpty()) executor.execute(MirrorRunnable(4, slot))
        }
    }

    /**
     * Returns early if k is null under lock g; otherwise builds a typeface and a repository from
     * the fetched font info, passes the result to k.w or any Throwable to k.v, and calls a() after
     * either outcome.
     */
    private fun runFontLoad(loader: Q.q_2) {
        synchronized(loader.g) {
            if (loader.k == null) return
        }
        val error = try {
            val fontInfo = loader.b()
            val resultCode = fontInfo.f
            if (resultCode == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                synchronized(loader.g) {}
            }
            // Any result code other than OK, including font-unavailable, becomes an exception and
            // goes to the error path.
            if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            val repo = try {
                // Trace sections are nested, and each endSection sits in a finally so begin and
                // end stay paired even when creation throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                Trace.beginSection(a.a_2.T("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    z.e_2.a_3.c(loader.d, arrayOf(fontInfo), 0)
                } finally {
                    Trace.endSection()
                }
                val buffer = w.g_2.i(loader.d, fontInfo.a)
                // A null buffer or typeface is turned into an exception rather than passed on.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    M.m_2(typeface, a.a_2.K(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(loader.g) {
                // k is read again under g with a safe call, so a null k at this point drops the
                // result.
                loader.k?.w(repo)
            }
            loader.a()
            // Returning here skips the error branch, so the try expression yields a value only
            // when something was thrown.
            return
        } catch (t: Throwable) {
            t
        }
        synchronized(loader.g) {
            loader.k?.v(error)
        }
        loader.a()
    }

    private fun runDelayedPause(owner: B_2) {
        val registry = owner.i
        // ON_PAUSE is dispatched when e is zero and recorded in f; ON_STOP follows only when d is
        // zero and a pause was recorded, now or by an earlier run, after which g is set.
        if (owner.e == 0) {
            owner.f = true
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }
        if (owner.d == 0 && owner.f) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            owner.g = true
        }
    }

    private fun runPending(owner: c.k_2) {
        val pending = owner.e
        // The task runs at most once because it is cleared afterwards; if run() throws, e keeps
        // the task.
        if (pending != null) {
            pending.run()
            owner.e = null
        }
    }

    // API 26/27 通过反射重新启动 Activity；其余情况或反射失败时直接 recreate()。
    private fun runRecreate(activity: Activity) {
        // A finishing activity is left alone.
        if (activity.isFinishing) return
        val sdk = Build.VERSION.SDK_INT
        // API 28 and above always use plain recreate().
        if (sdk >= Build.VERSION_CODES.P) {
            activity.recreate()
            return
        }
        val needsRelaunch = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1
        val relaunchMethod = w.b_2.f
        // The reflective path needs the relaunch method only on API 26/27, plus at least one of e
        // or d in w.b_2 being non-null; otherwise it falls through to recreate().
        if ((!needsRelaunch || relaunchMethod != null) && (w.b_2.e != null || w.b_2.d != null)) {
            try {
                val token = w.b_2.c.get(activity)
                if (token != null) {
                    val activityThread = w.b_2.b.get(activity)
                    if (activityThread != null) {
                        val application = activity.application
                        val callbacks = w.a_2(activity)
                        // callbacks are registered before anything is posted or relaunched, and
                        // the second runnable is posted in finally so it is queued even when
                        // invoke or recreate throws.
                        application.registerActivityLifecycleCallbacks(callbacks)
                        val handler = w.b_2.g
                        handler.post(D.a_2(callbacks, 2, token))
                        try {
                            if (needsRelaunch) {
                                // Arguments must match the reflected method's parameter list; a
                                // mismatch throws and is caught below, falling back to recreate().
                                relaunchMethod.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                            } else {
                                activity.recreate()
                            }
                        } finally {
                            handler.post(D.a_2(application, 3, callbacks))
                        }
                        // Returning here avoids a second recreate() once the reflective path has
                        // run.
                        return
                    }
                }
            } catch (ignored: Throwable) {
                // 回退到直接 recreate()
            }
        }
        // Reached when a precondition fails, when token or activityThread reads as null, or when
        // anything threw.
        activity.recreate()
    }
}
