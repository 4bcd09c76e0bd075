package androidx.lifecycle;

/** Stand-in for androidx's Lifecycle.Event, the events the process owner dispatches. */
public enum m_2 {
    ON_PAUSE,
    ON_STOP
}
