/*
 * Checked base exception for import failures, carrying a message only.
 */
package raltavio.raltavio;

public class ImportException extends Exception {

    public ImportException(String msg) {
        super(msg);
    }
}
