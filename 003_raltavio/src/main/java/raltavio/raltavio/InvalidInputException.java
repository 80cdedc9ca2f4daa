package raltavio.raltavio;

/**
 * An InvalidInputException is used to signal an invalid user input.
 */
public class InvalidInputException extends Exception {

    public InvalidInputException(String msg) {
        super(msg);
    }
}
