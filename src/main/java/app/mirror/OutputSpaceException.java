/*
 * An IOException for running out of output space and, as readFrame uses it, for a frame length
 * over the limit.
 */
package app.mirror;

import java.io.IOException;

public final class OutputSpaceException extends IOException {
    public OutputSpaceException(IndexOutOfBoundsException indexOutOfBoundsException) {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.", indexOutOfBoundsException);
    }

    public OutputSpaceException(String str) {
        super(str);
    }
}
