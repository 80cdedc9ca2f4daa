package raltavio.raltavio.userrules;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A collection of user rulesets
 */
public class UserRulesets implements Serializable {
    public static final String NS_URI = "http://rulesets.example/ns/userrules";
    /**
     * Null until the first add, and getRulesets turns that into an empty array. removeRuleset can
     * also leave a zero-length array.
     */
    private UserRuleset[] rulesets;

    /**
     * Get all user rulesets in this collection
     * 
     * @return all rulesets in this collection
     */
    public UserRuleset[] getRulesets() {
    	if(rulesets == null) {
    		return new UserRuleset[0];
    	}
        // Returns the internal array itself, so writes into it change this collection.
        return rulesets;
    }
    
    /** 
     * Add a new ruleset
     * 
     * @param r user ruleset
     */
    public void addRuleset(UserRuleset r) {
    	if(rulesets == null) {
    		rulesets = new UserRuleset[1];
    	}
    	else {
    		// Grows by exactly one element per add. No duplicate or null check is made.
    		rulesets = Arrays.copyOf(rulesets, rulesets.length+1);
    	}
    	rulesets[rulesets.length-1] = r;
    }
    
    /** 
     * Removes a ruleset.
     * 
     * <p>Nothing is done if the ruleset is not present.
     * 
     * @param r ruleset to remove
     */
    public void removeRuleset(UserRuleset r) {
    	if(rulesets == null) {
    		return;
    	}
    	
    	List<UserRuleset> rulesets = new ArrayList<>(Arrays.asList(this.rulesets));
    	// Removes only the first element equal to r.
    	rulesets.remove(r);
    	this.rulesets = rulesets.toArray(new UserRuleset[rulesets.size()]);
    }
    
    /**
     * Replace a ruleset with another.
     * 
     * <p>{@code r} must have an <code>uid</code>, and the ruleset must have been added
     * before.
     * 
     * @param r new ruleset
     */
    public void changeRuleset(UserRuleset r) {
    	// Only the first entry with the same uid is replaced, and nothing changes if none matches.
    	// Before the first add the array is null, so at least one ruleset must have been added.
    	for(int i=0; i<rulesets.length; i++) {
    		if(rulesets[i].uid.equals(r.uid)) {
    			rulesets[i] = r;
    			break;
    		}
    	}
    }
    
    /** 
     * Get a user ruleset with the given unique id
     * 
     * @param uid ruleset unique ID
     * @return ruleset with the given id, or {@code null} if not found
     */
    public UserRuleset getRuleset(String uid) {
        // uid must not be null. Entries whose uid is null never match.
        for(UserRuleset r: getRulesets())
            if(uid.equals(r.uid))
                return r;
        return null;
    }

	/**
	 * Exports user rulesets as a complete XML document.
	 * 
	 * @param target output for written rulesets
	 * @param encoding encoding for rulesets document
	 */
	public void exportXML(Appendable target, String encoding) throws IOException {
		target.append("<?xml version=\"1.0\" encoding=\"");
		// The encoding is only declared here, so target must really write in that encoding.
		target.append(encoding);
		target.append("\"?>");
		target.append("<rulesets xmlns='" + NS_URI + "'>");
		for(UserRuleset ruleset: getRulesets())
			ruleset.writeXML(target);
		target.append("</rulesets>");
	}

	/**
	 * Internal method to write all rulesets to XML output
	 */
	public void writeXML(Appendable target) throws IOException {
		// Same output as exportXML without the declaration, for embedding in another document.
		target.append("<rulesets xmlns='" + NS_URI + "'>");
		for(UserRuleset ruleset: getRulesets())
			ruleset.writeXML(target);
		target.append("</rulesets>");
	}
}
