/*
 * A callback that takes one message and returns any value.
 */
package functions;

public interface OneArgFunction {
    Object onMessage(Object message);
}
