/*
 * A RulesetException subtype that adds nothing but a message.
 */
package raltavio.raltavio;

public class InvalidRulesetException extends RulesetException {

    public InvalidRulesetException(String msg) {
        super(msg);
    }
}
