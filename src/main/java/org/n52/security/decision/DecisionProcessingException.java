/*
 * Checked exception for a failed decision; one constructor carries only a message, the other also
 * keeps the underlying cause.
 */
package org.n52.security.decision;

/**
 * Thrown when a decision can't be obtained.
 */
public class DecisionProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecisionProcessingException(String message) {
        super(message);
    }

    public DecisionProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
