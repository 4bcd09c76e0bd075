package P0;

/** Stand-in for the Flutter engine's RequestPermissionsResultListener; true when consumed. */
public interface s_2 {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
