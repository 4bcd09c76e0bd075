package G0;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the Flutter engine's serial task queue: the executor (a), the queued tasks (b) and
 * the gate that lets one run at a time (c); MirrorRunnable kind 4 drains it.
 */
public final class h_2 {
    public final Executor a;
    public final ConcurrentLinkedQueue<Runnable> b = new ConcurrentLinkedQueue<>();
    public final AtomicBoolean c = new AtomicBoolean();

    public h_2(Executor a) {
        this.a = a;
    }
}
