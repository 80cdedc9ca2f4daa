package raltavio.raltavio;

/**
 * Ordinal order runs from no height through the springboards to platform.
 */
public enum EventHeight {
    /** The event belongs to no particular event height. */
    HEIGHT_ANY,
    /** The event belongs to a springboard event. */
    HEIGHT_1,
    /** The event belongs to a higher springboard event. */
    HEIGHT_3,
    /** The event belongs to a platform event. */
    HEIGHT_PLATFORM,
}
