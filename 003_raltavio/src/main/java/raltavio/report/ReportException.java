/*
 * Checked exception a report build may throw, holding just a message.
 */
package raltavio.report;

public class ReportException extends Exception {
    
    public ReportException(String msg) {
        super(msg);
    }
}
