/*
 * Adapts each of the program's reports to the report builder factory interface. listReports wraps
 * thirteen report instances. Each factory learns its option names by reflection and hands out
 * Builders. A Builder takes its request from the report source, turns Boolean.TRUE option values
 * into request options and runs the report in its locale. setReportSource must come before
 * setOption with TRUE, since until then the request is null and setOption throws
 * NullPointerException.
 */
package raltavio.gui.prt;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import raltavio.gui.RaltavioGUI;
import raltavio.report.AnalyseResultReport;
import raltavio.report.DefaultReportData;
import raltavio.report.DetailedResultsReport;
import raltavio.report.DiveListReport;
import raltavio.report.JudgeEvalReport;
import raltavio.report.JudgeListReport;
import raltavio.report.MedalsReport;
import raltavio.report.ProtocolReport;
import raltavio.report.PtcpnListReport;
import raltavio.report.Report;
import raltavio.report.ReportBuilder;
import raltavio.report.ReportBuilderFactory;
import raltavio.report.ReportData;
import raltavio.report.ReportException;
import raltavio.report.ReportRequest;
import raltavio.report.ReportSource;
import raltavio.report.ResultsReport;
import raltavio.report.ScheduleReport;
import raltavio.report.StartListReport;
import raltavio.report.TeamListReport;
import raltavio.report.TeamScoresReport;

/**
 * Report builder factory of a report of the program ({@code raltavio.report}).
 */
public class BuiltinReportBuilderFactory implements ReportBuilderFactory {

    /**
     * Adds a factory for each report of the program.
     *
     * @param reports list to add to
     */
    public static void listReports(List<ReportBuilderFactory> reports) {
        // New report instances are made on each call and appended, so calling it twice on one list
        // adds each report twice.
        for (Report report : new Report[] {
                new AnalyseResultReport(), new DetailedResultsReport(), new DiveListReport(),
                new JudgeEvalReport(), new JudgeListReport(), new MedalsReport(),
                new ProtocolReport(), new PtcpnListReport(), new ResultsReport(),
                new ScheduleReport(), new StartListReport(), new TeamListReport(),
                new TeamScoresReport()}) {
            reports.add(new BuiltinReportBuilderFactory(report));
        }
    }

    private final Report report;

    /**
     * Option names come in the order getFields returns them, which Java does not specify.
     */
    private final List<String> options = new ArrayList<String>();

    private BuiltinReportBuilderFactory(Report report) {
        this.report = report;
        // the report's public ..._OPTION constants
        for (Field f : report.getClass().getFields()) {
            // Only public static String fields named ..._OPTION count, inherited ones included.
            // The static check matters because f.get(null) on an instance field throws
            // NullPointerException.
            if (f.getName().endsWith("_OPTION") && f.getType() == String.class
                    && Modifier.isStatic(f.getModifiers())) {
                try {
                    options.add((String) f.get(null));
                } catch (IllegalAccessException ex) {
                    // Wrapped so the constructor declares no checked exception.
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    @Override
    public String getName() {
        // Looks up printpanel.report.<simple class name>, e.g. printpanel.report.MedalsReport, and
        // falls back to the simple name itself.
        String name = RaltavioGUI.getString("printpanel.report." + report.getClass().getSimpleName());
        return name != null ? name : report.getClass().getSimpleName();
    }

    @Override
    public boolean supportsByDate() {
        return report.supportsDate();
    }

    @Override
    public boolean supportsDivers() {
        return report.supportsDivers();
    }

    @Override
    public boolean supportsEvents() {
        return report.supportsEvents();
    }

    @Override
    public List<String> getOptions() {
        return Collections.unmodifiableList(options);
    }

    @Override
    public String getOptionName(String optionName) {
        String name = RaltavioGUI.getString("printpanel.option." + optionName);
        return name != null ? name : optionName;
    }

    @Override
    public OptionType getOptionType(String optionName) {
        // Every option is boolean, matching setOption, which acts only on Boolean.TRUE.
        return OptionType.BOOLEAN;
    }

    @Override
    public Class<?> getReportType() {
        return report.getClass();
    }

    @Override
    public ReportBuilder newReportBuilder() {
        return new Builder();
    }

    private final class Builder implements ReportBuilder {

        private ReportSource source;

        private ReportRequest req;

        /**
         * Taken when the Builder is made; setLocale replaces it.
         */
        private Locale locale = Locale.getDefault();

        @Override
        public void setOption(String optionName, Object optionValue) {
            // False, null and non-Boolean values are ignored, so an option set once on the request
            // cannot be cleared through this method.
            if (Boolean.TRUE.equals(optionValue)) {
                req.setOption(optionName);
            }
        }

        @Override
        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        @Override
        public void setReportSource(ReportSource source) {
            this.source = source;
            // The source must be a ReportSourceImpl, or a ClassCastException follows. The builder
            // keeps a reference to that source's request, so options go into the source's own
            // request.
            req = ((ReportSourceImpl) source).req;
        }

        @Override
        public ReportSource getReportSource() {
            return source;
        }

        @Override
        public ReportData report() {
            try {
                return new DefaultReportData(locale, report.report(req));
            } catch (ReportException ex) {
                // ReportException is wrapped because this method declares no checked exception.
                throw new RuntimeException(ex);
            }
        }
    }

}
