package n;

/** Stand-in for an engine type that MirrorRunnable's default kind only casts its target to. */
public final class V_2 {
}
