package P0;

/** Stand-in for the Flutter engine's MethodCallHandler. */
public interface n_2 {
    void onMethodCall(m_2 call, o_2 result);
}
