/*
 * RulesetException subtype with only a message constructor, letting callers catch it apart from
 * other ruleset errors.
 */
package raltavio.raltavio;

public class MissingRulesetException extends RulesetException {
	
	public MissingRulesetException(String msg) {
		super(msg);
	}

}
