package P0;

/**
 * Stand-in for the Flutter engine's standard method codec. The stand-in messenger hands values
 * over as they are, so the codec has nothing to encode.
 */
public final class u_2 {
    public static final u_2 a = new u_2();
}
