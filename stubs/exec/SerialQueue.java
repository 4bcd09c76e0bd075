package exec;

import app.mirror.MirrorTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Stand-in for androidx's serial executor: tasks run one at a time, in order, on the underlying
 * executor; each is wrapped as MirrorTask kind 3, which schedules the next when it ends.
 */
public final class SerialQueue implements Executor {
    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    public SerialQueue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(new MirrorTask(this, 3, task));
        if (active == null) scheduleNext();
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) executor.execute(active);
    }
}
