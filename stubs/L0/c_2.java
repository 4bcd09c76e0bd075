package L0;

/** Stand-in for the Flutter engine's plugin interface (FlutterPlugin): the engine is not rebuilt. */
public interface c_2 {
    void onAttachedToEngine(b_2 binding);

    void onDetachedFromEngine(b_2 binding);
}
