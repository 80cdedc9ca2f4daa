/*
 * Unchecked exception that carries a single nullable Boolean value.
 */
package dcel;

class CutException extends RuntimeException {

    final Boolean value;

    CutException(Boolean value) {
	this.value=value;
    }
    
}
