package M0;

/** Stand-in for the Flutter engine's activity plugin binding; n.A1_2 is its implementation. */
public interface b_2 {
}
