package io.flutter.plugin.platform;

/** Stand-in for a Flutter platform-view controller; e(flag) sets its state flag. */
public final class t_2 {
    public Boolean flag;

    public void e(boolean flag) {
        this.flag = flag;
    }
}
