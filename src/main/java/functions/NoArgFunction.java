/*
 * A callback that takes no arguments and returns any value.
 */
package functions;

public interface NoArgFunction {
    Object call();
}
