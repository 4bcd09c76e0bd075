package P0;

import channel.EventSink;

import messaging.ReplyCallback;

/** Stand-in for the Flutter engine's MethodChannel on the messenger G0.b_2. */
public final class p_2 implements EventSink {
    public final G0.b_2 messenger;
    public final String name;

    public p_2(G0.b_2 messenger, String name) {
        this(messenger, name, u_2.a);
    }

    public p_2(G0.b_2 messenger, String name, u_2 codec) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets (or with null, clears) the handler of the UI's calls on this channel. */
    public void b(n_2 handler) {
        messenger.setHandler(name, handler);
    }

    /** Invokes a method on the UI's side. */
    @Override
    public void send(String method, Object arguments, ReplyCallback callback) {
        messenger.receive(name, method, arguments, callback);
    }
}
