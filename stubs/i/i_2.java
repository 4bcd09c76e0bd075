package i;

/** Stand-in for an androidx target of a posted call; a(target) counts the calls it got. */
public final class i_2 {
    public int calls;

    public static void a(i_2 target) {
        target.calls++;
    }
}
