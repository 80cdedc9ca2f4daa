/*
 * Builds the schedule report: one sched element per schedule entry for the request's date, each
 * holding start date, start time, end time, title and description.
 */
package raltavio.report;

import raltavio.raltavio.ScheduleEntry;

import java.text.DateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScheduleReport extends AbstractReport {
    
    static public final String      USE_COMP_TZ_OPTION = "COMP_TZ";
    
    public boolean supportsDate() {
        return true;
    }

    public boolean supportsEvents() {
        return false;
    }

    public boolean supportsDivers() {
        return false;
    }

    public Document report(ReportRequest req) {
        Element scheduleElem = initReportDocument("schedule", req);
        DateFormat dateFmt, timeFmt;
        // The competition time zone option formats with the competition's configured zone id;
        // otherwise the zone from the controller's getTz is used. Both use short styles.
        if (req.testOption(USE_COMP_TZ_OPTION)) {
            dateFmt = req.getCompTZDateFormat();
            timeFmt = req.getCompTZTimeFormat();
        } else {
            dateFmt = req.getDateFormat();
            timeFmt = req.getTimeFormat();
        }
        for (ScheduleEntry sched: req.comp.getSchedule(req.date)) {
            Element schedElem = appendElem(scheduleElem, "sched");
            appendText(schedElem, "date", dateFmt.format(sched.getStartDate()));
            appendText(schedElem, "time", timeFmt.format(sched.getStartDate()));
            appendText(schedElem, "end-time", timeFmt.format(sched.getEndDate()));
            appendText(schedElem, "title", sched.getTitle());
            appendText(schedElem, "description", sched.getDescription());
        }
        return scheduleElem.getOwnerDocument();
    }
}
