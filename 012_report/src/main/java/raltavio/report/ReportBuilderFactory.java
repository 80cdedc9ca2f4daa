/*
 * Describes one kind of report, its named options with their types and which inputs it supports,
 * and creates ReportBuilder instances for it.
 */
package raltavio.report;

import java.util.List;

public interface ReportBuilderFactory {

    enum OptionType { BOOLEAN };

    String getName();

    boolean supportsByDate();

    boolean supportsDivers();

    boolean supportsEvents();

    List<String> getOptions();

    String getOptionName(String optionName);

    OptionType getOptionType(String optionName);

    Class<?> getReportType();

    ReportBuilder newReportBuilder();

}
