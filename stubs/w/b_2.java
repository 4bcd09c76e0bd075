package w;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for androidx's ActivityRecreator handles (activity thread b, token c, stop methods d
 * and e, relaunch f, main handler g). They serve API 27 and below only; on SDK 35 recreate() is
 * used directly, so they stay unset and a lookup falls back to recreate().
 */
public final class b_2 {
    private b_2() {}

    public static Field b;
    public static Field c;
    public static Method d;
    public static Method e;
    public static Method f;
    public static Handler g;
}
