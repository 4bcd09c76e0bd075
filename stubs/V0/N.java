package V0;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Stand-in for the engine's ObjectInputStream subclass. */
public final class N extends ObjectInputStream {
    public N(InputStream in) throws IOException {
        super(in);
    }
}
