package O0;

import P0.o_2;

/** Stand-in for the Flutter engine's reply to a method call: forwards to the UI's reply (b). */
public final class l_2 implements o_2 {
    public final o_2 b;

    public l_2(o_2 b) {
        this.b = b;
    }

    @Override
    public void success(Object result) {
        b.success(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        b.error(code, message, details);
    }

    @Override
    public void notImplemented() {
        b.notImplemented();
    }
}
