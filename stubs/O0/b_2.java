package O0;

import P0.m_2;
import P0.n_2;
import P0.o_2;

/** Stand-in for the Flutter engine's parsing method handler: forwards each call to its target. */
public final class b_2 implements n_2 {
    public final int a;
    public final Object b;

    public b_2(int a, Object b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public void onMethodCall(m_2 call, o_2 result) {
        ((n_2) b).onMethodCall(call, result);
    }
}
