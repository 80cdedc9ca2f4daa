/*
 * Unchecked exception for ruleset errors, built from a message and optionally a cause.
 */
package raltavio.raltavio;

public class RulesetException extends RuntimeException {
    public RulesetException(String msg) {
        super(msg);
    }

    public RulesetException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
