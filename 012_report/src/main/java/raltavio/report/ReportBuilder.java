/*
 * Collects options, a locale and a ReportSource, then produces ReportData when report() is called.
 */
package raltavio.report;

import java.util.Locale;

public interface ReportBuilder {

    void setOption(String optionName, Object optionValue);

    void setLocale(Locale locale);

    void setReportSource(ReportSource source);

    ReportSource getReportSource();

    ReportData report();
}
