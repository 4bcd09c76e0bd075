package c;

/** Stand-in for an androidx owner of one pending task (e). */
public final class k_2 {
    public Runnable e;
}
