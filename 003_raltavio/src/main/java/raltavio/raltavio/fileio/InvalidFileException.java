package raltavio.raltavio.fileio;

/**
 * Thrown when file content cannot be loaded, as distinct from I/O failures.
 */
public class InvalidFileException extends Exception {
    /**
     * Create exception
     * @param msg Error message
     */
    public InvalidFileException(String msg) {
        super(msg);
    }
}
