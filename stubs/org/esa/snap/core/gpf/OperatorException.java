// Stand-in for the host toolbox's operator exception.
package org.esa.snap.core.gpf;

/**
 * Lacks the cause-only constructor that SNAP's OperatorException also has.
 */
public class OperatorException extends RuntimeException {

    public OperatorException(String message) {
        super(message);
    }

    public OperatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
