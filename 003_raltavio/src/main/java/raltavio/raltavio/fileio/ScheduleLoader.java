package raltavio.raltavio.fileio;

import raltavio.raltavio.data.Schedule;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

public class ScheduleLoader {
    private static final Logger logger =
            Logger.getLogger(ScheduleLoader.class.getName());

    private final RaltavioFileLoader l;

    ScheduleLoader(RaltavioFileLoader l) {
        this.l = l;
    }

    /** Load data from an open input file into the object.  s is
     *  assumed to have its PK assigned already if there is one - this
     *  routine will not assign its own. */
    public Schedule load(RaltavioFileInput in, Schedule s)
            throws IOException, InvalidFileException {
        // Seconds timestamp for the day from the last SCHED_DAY block; if none came before STIME
        // or ETIME, those times count from the epoch.
        long day = 0;

        // SDATE/EDATE and STIME/ETIME set the same fields, so whichever block comes last wins.
        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.SCHED_NAME)) {
                s.setTitle(in.readString());
            } else if (in.isBlock(DCFile.Block.SCHED_DESC)) {
                s.setDescription(in.readString());
            } else if (in.isBlock(DCFile.Block.SCHED_SDATE)) {
                /* type is a timestamp */
                s.setStart(Long.valueOf(in.readTime()));
            } else if (in.isBlock(DCFile.Block.SCHED_EDATE)) {
                /* type is a timestamp */
                s.setEnd(Long.valueOf(in.readTime()));
            } else if (in.isBlock(DCFile.Block.SCHED_DAY)) {
                /* Day number */
                int dayno = in.readInt();
                // Day 0 is the competition start date; dayno 2 adds 172800000 ms, and the sum is
                // turned into seconds.
                final Date start = l.compLoader.getCompetition().
                        getStartDate();
                if (start == null) {
                    /* The competition has no date set.  We have no
                     * idea what day we're on, just guess it's today. */
                    logger.warning("no competition start date");
                    // This is the current moment, not the start of a day, so later times are added
                    // to now.
                    day = System.currentTimeMillis() / 1000L;
                } else {
                    // day is a timestamp
                    day = (start.getTime() + dayno * 24 * 60 * 60 * 1000L) / 1000L;
                }
            } else if (in.isBlock(DCFile.Block.SCHED_STIME)) {
                /* Start time as hours and minutes */
                int time = in.readInt();
                // Hours sit in the low byte and minutes above it: 0x1E09 gives 9 h 30 min, 34200 s
                // after day.
                int h = time & 0xff;
                int m = time >> 8;

                // day is a timestamp
                s.setStart(Long.valueOf(day + (h * 3600) + (m * 60)));
            } else if (in.isBlock(DCFile.Block.SCHED_ETIME)) {
                int time = in.readInt();
                int h = time & 0xff;
                int m = time >> 8;

                // day is a timestamp
                s.setEnd(Long.valueOf(day + (h * 3600) + (m * 60)));
            } else {
                in.skipBlock();
            }
        }

        return s;
    }
}
