package M0;

/** Stand-in for the Flutter engine's activity-aware plugin interface (ActivityAware). */
public interface a_2 {
    void onAttachedToActivity(b_2 binding);

    void onDetachedFromActivity();

    void onReattachedToActivityForConfigChanges(b_2 binding);

    void onDetachedFromActivityForConfigChanges();
}
