package androidx.lifecycle;

/**
 * Stand-in for androidx's ProcessLifecycleOwner: started (d) and resumed (e) activity counters,
 * pause sent (f), stop sent (g) and its registry (i).
 */
public final class B_2 implements LifecycleOwner {
    public int d;
    public int e;
    public boolean f = true;
    public boolean g = true;
    public final LifecycleRegistry i = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return i;
    }
}
