/*
 * Lookup key for imported events, built from an EventFormat, a ruleset name and an event name. Two
 * keys are equal only when all three match.
 */
package raltavio.raltavio;

public class ImportEventKey {

    private EventFormat fmt;
    private String ruleset;
    private String name;

    public ImportEventKey(EventFormat fmt, String ruleset, String name) {
        this.fmt = fmt;
        this.ruleset = ruleset;
        // Null becomes the empty string and surrounding spaces are dropped, so " Final " and
        // "Final" give equal keys.
        this.name = name != null ? name.trim() : "";
    }

    @Override
    public int hashCode() {
        // Uses only fmt, which stays consistent with equals because equal keys always have equal
        // formats.
        return fmt.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ImportEventKey) {
            ImportEventKey other = (ImportEventKey) obj;
            // ruleset is compared by calling equals on it, so it must be non-null for this
            // comparison to work.
            return fmt.equals(other.fmt)
                    && ruleset.equals(other.ruleset)
                    && name.equals(other.name);
        } else {
            return false;
        }
    }
}
