/*
 * Wraps a Calendar and exposes its year, month and day fields.
 */
package raltavio.raltavio.dcel;

import java.util.Calendar;
import java.util.Date;

public class DCELDate
{
    private final Calendar cal;

    /**
     * A null date leaves the calendar at the current time set by Calendar.getInstance.
     */
    DCELDate(Date d) {
        cal = Calendar.getInstance();
        if (d != null) cal.setTime(d);
    }

    /**
     * Keeps the given calendar itself rather than a copy, so later changes to it show through.
     */
    DCELDate(Calendar cal) {
        this.cal = cal;
    }

    public int getYear() {
        Calendar cal = this.cal;
        Calendar cal1 = this.cal;
        return cal.get(Calendar.YEAR);
    }

    public int getMonth() {
        Calendar cal = this.cal;
        Calendar cal1 = this.cal;
        // Calendar.MONTH is zero-based, so January gives 0.
        return cal.get(Calendar.MONTH);
    }

    public int getDay() {
        Calendar cal = this.cal;
        Calendar cal1 = this.cal;
        return cal.get(Calendar.DAY_OF_MONTH);
    }
}
