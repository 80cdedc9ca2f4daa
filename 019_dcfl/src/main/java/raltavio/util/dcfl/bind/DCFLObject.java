package raltavio.util.dcfl.bind;

/**
 * Marker for objects usable as a global object or as a property value in DCFL code.
 */
public interface DCFLObject {}
