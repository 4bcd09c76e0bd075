/*
 * Error sink for MirrorTcpClient workers: the String message is sent as an error event through
 * MirrorEvents, and MirrorService is then stopped. A non-String argument throws
 * ClassCastException.
 */
package app.mirror;

import bridge.MirrorEvents;

import com.mucast.mucast_client.mirror.MirrorService;

import core.NoResult;
import functions.OneArgFunction;

public final class StopMessageHandler implements OneArgFunction {
    public final MirrorService service;

    public StopMessageHandler(MirrorService service) {
        this.service = service;
    }

    @Override
    public final Object onMessage(Object msg) {
        String message = (String) msg;
        MirrorEvents.send(MirrorEvents.error(message));
        this.service.stopSelf();
        return NoResult.INSTANCE;
    }
}
