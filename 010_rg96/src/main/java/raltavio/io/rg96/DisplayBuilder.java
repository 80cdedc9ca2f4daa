/*
 * Composes each RG-96 screen (competition, event, diver, dive, awards, start list, results and
 * free text) by driving a shared ScreenBuilder with color, cursor and write calls. Every public
 * method expects the caller to have begun a fresh screen, and it leaves the finished content in
 * the builder for the caller to collect. Fixed columns and lpad widths keep fields aligned within
 * the 24-character width of Screen. The two list methods take and return a PageState, so a caller
 * can loop one screen per page until null comes back.
 */
package raltavio.io.rg96;

import raltavio.raltavio.Award;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DD;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.RankFormat;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;

import java.util.List;

/**
 * This class assembles a <code>Screen</code> object representing the output to the RG-96 display.
 *
 * @see ScreenBuilder
 */
public class DisplayBuilder
{
    /**
     * Shared with RG96Device, which begins each screen on it and reads the result after a method
     * here has written into it.
     */
    private final ScreenBuilder screenBuilder;

    DisplayBuilder(ScreenBuilder screenBuilder)
    {
        this.screenBuilder = screenBuilder;
    }

    public void presentCompetition(CompetitionCtrl comp)
    {
        screenBuilder.red();
        screenBuilder.write(comp.getCompetition().getName());
        screenBuilder.nextLine();
        screenBuilder.green();
        screenBuilder.write(comp.getCompetition().getPlace());
        screenBuilder.nextLine();
        screenBuilder.green();
        screenBuilder.write(comp.getCompetition().getDate(comp.getFormatLocale()));
    }


    /**
     * Writes the competition and series names in red, then the phase name in green below a blank
     * line when the event has one.
     */
    public void presentEvent(CompetitionCtrl comp, Event event)
    {
        String seriesName = comp.getEventCtrl().getSeriesName(event);
        String phaseName = comp.getEventCtrl().getPhaseName(event);

        screenBuilder.red();
        screenBuilder.write(comp.getCompetition().getName());
        screenBuilder.nextLine();

        screenBuilder.red();
        // Names of up to 24 characters, the screen width, fit on one line; a null name also takes
        // this branch.
        if ((seriesName == null) || (seriesName.length() <= 24))
        {
            screenBuilder.write(seriesName);
        }
        else
        {
            // Break long series names at the last space within the line width
            int lastSpace = 0;

            // Scans indices 0 to 24, so a space at index 24 still gives a full 24-character first
            // line. Example: a 30-character name with spaces at 6 and 20 ends with lastSpace 20,
            // giving characters 0-19 on this line and 21-29 on the next, with the space itself
            // dropped.
            for (int i = 0; (i < seriesName.length()) && (i <= 24); i++)
            {
                if (seriesName.charAt(i) == ' ')
                {
                    lastSpace = i;
                }
            }

            // Zero means no space was found in range. A space at index 0 counts the same way,
            // since splitting there would leave the first line empty, so the whole name is written
            // unbroken.
            if (lastSpace > 0)
            {
                screenBuilder.write(seriesName.substring(0, lastSpace));
                screenBuilder.nextLine();
                screenBuilder.red();
                screenBuilder.write(seriesName.substring(lastSpace + 1));
            }
            else
            {
                screenBuilder.write(seriesName);
            }
        }
        screenBuilder.nextLine();
        // The second nextLine leaves a blank line between the series and the phase.
        if (phaseName != null)
        {
            screenBuilder.nextLine();
            screenBuilder.green();
            screenBuilder.write(phaseName);
        }
    }

    private String lpad(Object s, int l)
    {
        return lpad(s, l, ' ');
    }

    /**
     * Right-aligns by prepending pad until the text is l characters long. Longer text keeps only
     * its first l characters, and null becomes all padding. Examples: lpad(7, 4) gives "   7" and
     * lpad("12345", 3) gives "123".
     */
    private String lpad(Object o, int l, char pad)
    {
        String s;

        if (o == null)
        {
            s = "";
        }
        else
        {
            s = o.toString();
        }

        if (s.length() > l)
        {
            return s.substring(0, l);
        }

        if (s.length() > l)
        {
            return s.substring(0, l);
        }

        while (s.length() < l)
        {
            s = pad + s;
        }

        return s;
    }

    /**
     * Cuts the text to its first max characters without padding; null yields an empty string.
     */
    private String trunc(Object o, int max)
    {
        if (o == null)
        {
            return "";
        }

        String s = o.toString();

        if (s.length() > max)
        {
            return s.substring(0, max);
        }
        else
        {
            return s;
        }
    }

    private void write(String text)
    {
        screenBuilder.write(text);
    }

    private void col(int col)
    {
        screenBuilder.col(col);
    }

    private void green()
    {
        screenBuilder.green();
    }

    private void green(String text)
    {
        screenBuilder.green();
        write(text);
    }

    private void red()
    {
        screenBuilder.red();
    }

    private void red(String text)
    {
        red();
        write(text);
    }

    private void brown()
    {
        screenBuilder.brown();
    }

    private void brown(String text)
    {
        brown();
        write(text);
    }

    private void nextLine()
    {
        screenBuilder.nextLine();
    }

    private void line(int line)
    {
        screenBuilder.line(line);
    }

    private void pos(int line, int col)
    {
        line(line);
        col(col);
    }

    /**
     * Writes the formatted name at the current cursor, then the team name from column 21; with no
     * team, nothing follows the name.
     */
    private void presentParticipant(CompetitionCtrl comp, Participant ptcpn)
    {
        NameFormat namefmt = new NameFormat(comp.getNameFormat(), 20);

        write(ptcpn.getName(namefmt));
        col(21);
        Team team = comp.getParticipantCtrl().getTeam(ptcpn);
        if (team != null)
        {
            write(comp.getTeamCtrl().getName(team, 3, true));
        }
    }

    private void showTotalAndRank(CompetitionCtrl comp, Event event,
                                  Diver diver)
    {
        if (event.isSyncro())
        {
            line(11);
            write("TOT. ");
            brown(lpad(comp.getDiverCtrl().getResult(diver), 7));
            col(16);
            green("RANK");
            brown(lpad(comp.getDiverCtrl().getRank(diver, RankFormat.SHORT), 4));
        }
        else
        {
            line(9);
            col(10);
            write("TOTAL");
            brown(lpad(comp.getDiverCtrl().getResult(diver), 9));
            nextLine();
            col(10);
            write("RANK");
            brown(lpad(comp.getDiverCtrl().getRank(diver, RankFormat.SHORT), 10));
        }
    }

    /**
     * Writes "No." at column 17 with the position padded to 4, so the field ends at column 24.
     * Each non-null participant gets its own line, so a pair with one empty slot still shows the
     * other.
     */
    public void presentDiver(CompetitionCtrl comp, Event event,
                             Diver diver)
    {
        red();
        write(comp.getCompetition().getName());
        nextLine();
        red();
        write(comp.getEventCtrl().getSeriesName(event));
        nextLine();
        green();
        col(17);
        write("No.");
        brown();
        write(lpad(diver.getPosition(), 4));

        Participant[] ptcpns = comp.getDiverCtrl().getParticipants(diver);

        for (Participant p : ptcpns)
        {
            if (p != null)
            {
                nextLine();
                presentParticipant(comp, p);
            }
        }

        showTotalAndRank(comp, event, diver);
    }

    public void presentDive(CompetitionCtrl comp, Event event,
                            Diver diver, Dive dive)
    {
        red();
        write(comp.getCompetition().getName());
        nextLine();
        red();
        write(comp.getEventCtrl().getSeriesName(event));
        nextLine();
        green();
        write("ROUND: ");
        brown();
        // Dive numbers count from zero, so dive 0 is shown as round " 1".
        write(lpad(dive.getNumber() + 1, 2));
        green();
        col(17);
        write("No.");
        brown();
        write(lpad(diver.getPosition(), 4));
        nextLine();

        // The first entry is read without a length check, so this array must hold at least one
        // element. A second participant, when present, goes on the next line.
        Participant[] p = comp.getDiverCtrl().getParticipants(diver,
                dive,
                event);

        if (p[0] != null)
        {
            presentParticipant(comp, p[0]);
        }
        if (p.length > 1)
        {
            if (p[1] != null)
            {
                nextLine();
                presentParticipant(comp, p[1]);
            }
        }

        if (event.isSyncro())
        {
            // Synchro row widths add up to the full line: 6 + 1 + 6 + 1 + 3 + 4 + 3 = 24
            // characters for both dive strings, the height and the DD value.
            line(5);
            brown();
            write(lpad(comp.getDiveCtrl().getDiveString(event, dive), 6));
            write(" ");
            write(lpad(comp.getDiveCtrl().getSyncroDiveString(event, dive), 6));
            write(" ");
            write(lpad(DiveHeight.toString(dive.getDiveHeight(),
                    comp.getDecimalSeparator()), 3));
            write(" m  ");
            write(lpad(DD.toString(dive.getDd(),
                    comp.getDecimalSeparator()), 3));
        }
        else
        {
            // Individual row: the dive string is right-aligned in 9 columns, the height starts at
            // column 11 and DD at column 19.
            line(4);
            brown();
            write(lpad(comp.getDiveCtrl().getDiveString(event, dive), 9));
            col(11);
            write(lpad(DiveHeight.toString(dive.getDiveHeight(),
                    comp.getDecimalSeparator()), 3));
            write(" m");
            col(19);
            write(lpad(DD.toString(dive.getDd(),
                    comp.getDecimalSeparator()), 3));
        }

        showTotalAndRank(comp, event, diver);
    }

    public void displayAwards(CompetitionCtrl comp, Event event,
                              Diver diver, Dive dive)
    {
        red();
        write(comp.getCompetition().getName());
        nextLine();
        red();
        write(comp.getEventCtrl().getSeriesName(event));
        nextLine();
        green();
        write("ROUND: ");
        brown();
        write(lpad(dive.getNumber() + 1, 2));
        green();
        col(17);
        write("No.");
        brown();
        write(lpad(diver.getPosition(), 4));
        nextLine();

        Participant[] p = comp.getDiverCtrl().getParticipants(diver,
                dive,
                event);

        if (p[0] != null)
        {
            presentParticipant(comp, p[0]);
        }
        if (p.length > 1)
        {
            if (p[1] != null)
            {
                nextLine();
                presentParticipant(comp, p[1]);
            }
        }

        int[] awards = comp.getDiveCtrl().getAwards(event, dive);
        char decimal = comp.getDecimalSeparator();
        String diveResult = ResultNum.toString(dive.getResult(), decimal);

        if (event.isSyncro())
        {
            nextLine();
            brown();
            write(lpad(comp.getDiveCtrl().getDiveString(event, dive), 6));
            write(" ");
            write(lpad(comp.getDiveCtrl().getSyncroDiveString(event, dive), 6));
            write(" ");
            write(lpad(DiveHeight.toString(dive.getDiveHeight(), decimal), 3));
            write(" m  ");
            write(lpad(DD.toString(dive.getDd(), decimal), 3));
            nextLine();

            // Awards sit between two 24-character dashed rules, six per row at columns 0, 4, 8,
            // 12, 16 and 20.
            red("------------------------");
            nextLine();

            red();

            int j;

            // j is declared outside the loop so the second row resumes where the first stopped.
            // With 11 awards, row one shows indices 0-5 and row two shows 6-10; with six or fewer,
            // the second loop writes nothing.
            for (j = 0; (j < 6) && (j < awards.length); j++)
            {
                col(4 * j);
                write(Award.toString(awards[j], decimal));
            }


            nextLine();
            red();
            for (; (j < 12) && (j < awards.length); j++)
            {
                col(4 * (j - 6));
                write(Award.toString(awards[j], decimal));
            }

            nextLine();
            red("------------------------");
            line(10);
            green("PTS. ");
            brown(lpad(diveResult, 7));

            showTotalAndRank(comp, event, diver);
        }
        else
        {
            // Individual awards go one per screen line, from 5 to 11, in column 1. Because
            // writeAward moves to its line first, the labels written after it land on the same
            // lines: POINTS on 8, TOTAL on 9 and RANK on 10, matching showTotalAndRank.
            writeAward(awards, 0, decimal);
            writeAward(awards, 1, decimal);
            writeAward(awards, 2, decimal);
            writeAward(awards, 3, decimal);
            col(10);
            green("POINTS ");
            brown(lpad(diveResult, 7));
            writeAward(awards, 4, decimal);
            col(10);
            green("TOTAL");
            brown(lpad(comp.getDiverCtrl().getResult(diver), 9));
            writeAward(awards, 5, decimal);
            col(10);
            green("RANK");
            brown(lpad(comp.getDiverCtrl().getRank(diver, RankFormat.SHORT), 10));
            writeAward(awards, 6, decimal);
        }
    }

    private void writeAward(int[] awards, int j, char decimal)
    {
        line(5 + j);

        if (j >= awards.length)
        {
            return;
        }

        String awardString = Award.toString(awards[j], decimal);

        if (awardString != null)
        {
            red();
            col(1);
            write(lpad(awardString, 3));
        }
    }

    public PageState displayStartList(CompetitionCtrl comp, Event event,
                                      PageState page)
    {
        if (page == null)
        {
            page = new PageState();
            page.event = comp.getEventCtrl().getSeriesName(event);
            page.list = comp.getEventCtrl().getStartList(event);
        }

        red(page.event);

        int line = 1;
        NameFormat nameFmt = new NameFormat(comp.getNameFormat(), 17);

        while ((line < 12) && (page.pos < page.list.size()))
        {
            line(line++);

            Diver diver = page.list.get(page.pos++);

            // Row layout: the position is 2 wide, the name starts at column 3 and the team at
            // column 21.
            red(lpad(diver.getPosition(), 2));
            col(3);

            green(comp.getDiverCtrl().getName(diver, nameFmt));
            col(21);

            green(comp.getDiverCtrl().getTeamName(diver, 3, true));
        }

        return page.pos < page.list.size() ? page : null;
    }

    /**
     * Pages the same way as displayStartList, but over the event's results.
     */
    public PageState displayResults(CompetitionCtrl comp, Event event,
                                     PageState page)
    {
        if (page == null)
        {
            page = new PageState();
            page.event = comp.getEventCtrl().getSeriesName(event);
            page.list = comp.getEventCtrl().getResults(event);
        }

        red(page.event);

        int line = 1;
        NameFormat defNameFmt = new NameFormat(comp.getNameFormat(), 14);
        NameFormat stopNameFmt = new NameFormat(comp.getNameFormat(), 13);

        while ((line < 12) && (page.pos < page.list.size()))
        {
            line(line++);

            Diver diver = page.list.get(page.pos++);
            NameFormat nameFmt;

            red();

            // Stopped divers show the short rank 3 wide and no score, with the name one column
            // later and formatted with 13 instead of 14. This way 4 + 13 and 3 + 14 both reach
            // column 17, where scores start.
            if (diver.isStopped())
            {
                write(lpad(comp.getDiverCtrl().getRank(diver, RankFormat.SHORT), 3));
                col(4);
                nameFmt = stopNameFmt;
            }
            else
            if (diver.getRank() != 0)
            {
                write(lpad(diver.getRank(), 2));
                col(3);
                nameFmt = defNameFmt;
            }
            else
            {
                // A rank of 0 leaves the rank columns blank.
                col(3);
                nameFmt = defNameFmt;
            }

            green(comp.getDiverCtrl().getName(diver, nameFmt));

            if (!diver.isStopped())
            {
                col(17);
                brown(lpad(comp.getDiverCtrl().getResult(diver), 7));
            }
        }

        return page.pos < page.list.size() ? page : null;
    }

    /**
     * Writes the text line by line and stops once the builder reaches Screen.HEIGHT. A backslash
     * starts a code: \\ writes one backslash, and \R, \G and \B switch to red, green and brown.
     * Any other character after a backslash is dropped, as is a backslash that ends a line.
     * Example: A\Rb writes A, switches to red, then writes b.
     */
    public void showText(String text)
    {
        for (String line : text.split("\n"))
        {
            if (screenBuilder.getLine() == Screen.HEIGHT)
            {
                break;
            }

            int pos = 0;

            while (pos < line.length())
            {
                int i = line.indexOf('\\', pos);

                if (i == -1)
                {
                    i = line.length();
                }

                String part = line.substring(pos, i);

                if (!part.isEmpty())
                {
                    write(part);
                }

                // Skips the backslash; when no backslash was found, pos passes the end and the
                // loop stops.
                pos = i + 1;

                if (pos < line.length())
                {
                    char escape = line.charAt(pos++);

                    if (escape == '\\')
                    {
                        write("\\");
                    }
                    else
                    if (escape == 'R')
                    {
                        red();
                    }
                    else
                    if (escape == 'G')
                    {
                        green();
                    }
                    else
                    if (escape == 'B')
                    {
                        brown();
                    }
                }
            }

            nextLine();
        }
    }

    /**
     * Represents the state of the data being displayed when multiple pages are
     * needed.
     */
    public static class PageState
    {
        String event;
        List<Diver> list;
        /**
         * Index of the next diver to show; it starts at 0 and only grows.
         */
        int pos;
    }
}
