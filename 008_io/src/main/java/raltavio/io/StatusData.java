/*
 * Plain data holder for a status snapshot of a competition: competition, place and date values at
 * the top level, the current event with its judges and result list, and the current diver with the
 * current dive. All members are public mutable fields with no logic of their own. Inside this
 * class the nested Event and Diver types shadow the raltavio data types of the same names. Several
 * values come as a Date paired with a formatted String, such as startDate and startDateFmt.
 */
package raltavio.io;

import raltavio.competition.JudgeType;
import raltavio.raltavio.EventType;

import java.util.Date;
import java.util.List;

public class StatusData {

  public String action;

  public String competition;
  public String place;

  public String dateFmt;
  public String dateTimeFmt;
  public Date latestUpdate;

  public Date startDate;
  public Date endDate;

  public String startDateFmt;
  public String endDateFmt;

  public Event event;
  public Diver diver;

  public static class Event {

    public int pk;
    public EventType type;
    public String name;

    public Date startTime;
    public Date endTime;

    public String startTimeFmt;
    public String endTimeFmt;

    public int rounds;

    public int round;
    public int divesPerRound;

    public boolean finished;

    public Judges judges;

    public ResultEntry[] results;
  }

  public static class Diver {
    public int pk;
    public int position;
    public String name;
    public String shortName;
    public String team;
    public String nationality;

    public DiveEntry dive;
    public List<AwardDiff> needAwards;

    public int rank;
    public String result;

    /**
     * Each Ptcpn entry repeats the name, shortName, team and nationality shape that Diver itself
     * has.
     */
    public List<Ptcpn> participants;
  }

  public static class Ptcpn {
    public String name;
    public String shortName;
    public String team;
    public String nationality;
  }

  public static class DiveEntry {
    public int position;
    public String diverName;
    public String diverShortName;
    public String dive;
    public String height;
    public String dd;

    public String[] dives;
    public String[] heights;

    public String[] effectiveAwards;
    public String[] actualAwards;

    public String penalty;
    public String penaltyA;
    public String penaltyB;

    public String maxAward;
    public String maxAwardA;
    public String maxAwardB;

    public String sum;
    public String result;
    public String total;

    /**
     * Boxed Integer and Boolean fields can be null, unlike int fields, which default to 0;
     * JSONEncoder in this package leaves null fields out of the output entirely.
     */
    public Integer rank;
    public String panel;
    public List<Ptcpn> participants;
  }

  public static class ResultEntry {

    public int pk;

    public int position;
    public String name;
    public String shortName;
    public String team;
    public String nationality;

    public Integer rank;
    public String result;
    public String diffToFirst;

    public List<AwardDiff> needAwards; // could be null

    public Boolean pending; // are there dives missing

    public List<Ptcpn> participants;
  }

  public static class AwardDiff {
    public int toRank;
    public String award;
  }

  public enum Status {
    DQ, DNS, DNF
  }

  public static class Judges {
    /**
     * Referee, assistant referee and secretary are single Judge objects, while the panel judges
     * are grouped in the panels array.
     */
    public Judge referee;
    public Judge assistantReferee;
    public Judge secretary;

    public JudgePanel[] panels;
  }

  public static class JudgePanel {
    public String panel;
    public int[] rounds;

    public Judge[] judges;
  }

  public static class Judge {
    /**
     * Integer rather than int, so a judge without a position can be left null.
     */
    public Integer position;
    public String name;
    public String team;
    public JudgeType type;
  }

}
