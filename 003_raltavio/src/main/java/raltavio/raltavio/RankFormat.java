package raltavio.raltavio;

/**
 * This selects how a rank is rendered. The SHORT variants differ only by the trailing dot.
 */
public enum RankFormat {

    /**
     * Short rank.
     */
    SHORT,

    /**
     * Short rank without the dot.
     */
    SHORT_NO_DOT,

    /**
     * Normal representation of rank.
     */
    NORMAL,
}
