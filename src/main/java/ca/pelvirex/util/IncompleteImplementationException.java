/*
 * Unchecked exception whose message is either given directly or built to name a method and the
 * runtime class of the object lacking it, e.g. "Please implement run() in pkg.Foo", plus an
 * optional suffix.
 */
package ca.pelvirex.util;

public class IncompleteImplementationException extends RuntimeException {

    public IncompleteImplementationException(String message) {
        super(message);
    }

    public IncompleteImplementationException(String methodSig, Object runtimeSrc, String suffix) {
        super("Please implement " + methodSig + " in " + runtimeSrc.getClass().getName() + (suffix == null ? "" : " " + suffix));
    }

    public IncompleteImplementationException(String methodSig, Object runtimeSrc) {
        this(methodSig, runtimeSrc, null);
    }
}
