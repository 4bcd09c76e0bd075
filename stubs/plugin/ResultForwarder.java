package plugin;

import P0.o_2;

/** Stand-in for the Flutter engine's result wrapper: success goes to its delegate. */
public final class ResultForwarder {
    public final Object delegate;

    public ResultForwarder(Object delegate) {
        this.delegate = delegate;
    }

    public void success(Object result) {
        ((o_2) delegate).success(result);
    }
}
