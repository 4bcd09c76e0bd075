package P0;

/** Stand-in for the Flutter engine's MethodCall: method name (a) and arguments (b). */
public final class m_2 {
    public final String a;
    public final Object b;

    public m_2(String a, Object b) {
        this.a = a;
        this.b = b;
    }
}
