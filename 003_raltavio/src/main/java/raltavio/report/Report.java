/*
 * Report contract: flags for accepted request sources, and document building from a request.
 */
package raltavio.report;

import org.w3c.dom.Document;

public interface Report {

    public boolean supportsDate();
    public boolean supportsEvents();
    public boolean supportsDivers();

    public Document report(ReportRequest req) throws ReportException;

}
