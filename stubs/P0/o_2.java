package P0;

/** Stand-in for the Flutter engine's MethodChannel.Result: the reply to one call. */
public interface o_2 {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
