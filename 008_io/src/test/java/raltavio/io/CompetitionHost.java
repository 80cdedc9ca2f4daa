/*
 * Stands in for the device host of the results-input window in tests. The constructor builds a
 * complete competition through the core controllers, and the DeviceHost methods answer from it.
 * The current diver and round are public fields that tests change to move through the start list,
 * and acceptAwards stores results through the dive controller. What devices report back through
 * updateAwards, logError and deviceClosed lands in the two queues for the test to read. The static
 * helpers load a driver by class name and build its settings, so device tests run without the
 * setup windows.
 */
package raltavio.io;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.EventType;
import raltavio.raltavio.JudgeAssign;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.Raltavio;
import raltavio.raltavio.SeriesBits;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.SyncroDive;
import raltavio.raltavio.data.Team;

import java.awt.Window;
import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helper: hosts devices over a competition made through the core, as the results-input
 * window does, and records what the devices report back.
 */
public class CompetitionHost implements DeviceHost {

  /** One call of {@link #updateAwards}. */
  public static class Update {
    public final AwardRequest request;
    public final boolean last;
    public final AwardResponse[] awards;

    Update(AwardRequest request, boolean last, AwardResponse[] awards) {
      this.request = request;
      this.last = last;
      this.awards = awards;
    }
  }

  public final CompetitionCtrl cc;
  public final Event event;
  public Diver diver;
  /**
   * Index of the current dive in the diver's list as getCurrentDive reads it; 0 is the first
   * round.
   */
  public int round;
  /** The award fields in half points, 255 = empty. */
  public final int[] awardFields;
  /**
   * Every updateAwards call is queued in the order it arrives, for tests to take.
   */
  public final BlockingQueue<Update> updates = new LinkedBlockingQueue<>();
  /**
   * Messages from logError and the error text from deviceClosed share this queue.
   */
  public final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
  private final Map<Object, Object> attributes = new HashMap<>();

  /**
   * A men's 3 m event with the given number of judges and two divers ("Diver D0", "Diver D1"
   * of team "Sharks") diving 105B, 205B; the host shows the first diver of the start list in
   * the first round.
   */
  public CompetitionHost(int judges) throws Exception {
    cc = new CompetitionManager(Raltavio.getInstance()).newCompetition();
    cc.getCompetition().setName("Open Cup");
    cc.store(cc.getCompetition());
    Team team = cc.newTeam();
    team.setName("Sharks");
    cc.getTeamCtrl().store(team);
    // The event uses the default ruleset and the series bits for men, senior and 3 m; each dive
    // below takes its height from the event.
    Event ev = cc.newEvent(EventType.NORMAL, cc.getDefaultRuleset(),
        SeriesBits.SERIES_MEN | SeriesBits.SERIES_SENIOR | SeriesBits.SERIES_3);
    for (int i = 0; i < judges; i++) {
      Judge j = cc.newJudge(team);
      j.setFirstName("Judge");
      j.setLastName("J" + i);
      // store and assignJudge return the stored objects, which replace the local ones. Each
      // assignment therefore builds on the event that already holds the judges added so far.
      j = cc.getJudgeCtrl().store(j);
      // Judge i goes to panel A at position i, so the positions run from 0 to judges - 1.
      ev = cc.getEventCtrl().assignJudge(ev, new JudgeAssign(JudgeAssign.Panel.A, i), j);
    }
    cc.commit();
    for (int i = 0; i < 2; i++) {
      Participant p = cc.newPtcpn(team);
      p.setFirstName("Diver");
      p.setLastName("D" + i);
      p.setYearOfBirth(1990 + i);
      cc.getParticipantCtrl().store(p);
      Diver d = cc.getEventCtrl().newDiver(ev, false);
      d = cc.getDiverCtrl().setParticipant(d, p, ev);
      String[] dives = { "105B", "205B" };
      for (int n = 0; n < dives.length; n++) {
        // getDive gives dive n of the diver and setDive puts the code in; the height comes from
        // the event.
        Dive dive = cc.getDiveCtrl().setDive(cc.getDiveCtrl().getDive(d, n), ev, d, dives[n]);
        cc.getDiveCtrl().setHeight(dive, ev, d, cc.getEventCtrl().getHeight(ev));
      }
      cc.commit();
    }
    // The start list order is random, so tests reach a diver through getStartList, not by name.
    cc.getEventCtrl().randomStartList(ev);
    cc.commit();
    // The event is read back from the competition after the commits; it is the competition's only
    // event.
    event = cc.getEvents().get(0);
    diver = cc.getEventCtrl().getStartList(event).get(0);
    // One field per judge, all empty at first.
    awardFields = new int[judges];
    Arrays.fill(awardFields, 255);
  }

  /** Accepts the same award of all judges for the current dive, as the "Accept" button. */
  public void acceptAwards(int award) {
    // The array spans the event type's maximum judge count. Only the first awardFields.length
    // slots get the award, and the rest stay 255; with 5 judges and award 15, the first five slots
    // hold 15.
    int[] awards = new int[event.getEventType().getMaxJudges()];
    Arrays.fill(awards, 255);
    Arrays.fill(awards, 0, awardFields.length, award);
    cc.getDiveCtrl().setAwards(getCurrentDive(), event, diver, awards, 20, 0, true);
    cc.commit();
    // Reloads the diver by key, so the field holds the stored state after the awards.
    diver = cc.getDiverCtrl().getDiver(diver.getPk());
  }

  /** Loads a driver through ServiceLoader and picks it by class name, as DriverManager. */
  public static <T> T loadDriver(Class<T> service, String className) {
    // Returns the first provider whose class name matches exactly; the name of a subclass does not
    // match.
    for (T driver : ServiceLoader.load(service)) {
      if (driver.getClass().getName().equals(className)) {
        return driver;
      }
    }
    // AssertionError fails the test when no provider with that name is found.
    throw new AssertionError(className + " not found as " + service.getName());
  }

  /** The settings as the device setup stores them: each property, or the driver's default. */
  public static Properties config(Driver driver, String... keyValues) {
    Properties props = new Properties();
    for (DriverProperty p : driver.getProperties()) {
      // Properties whose default is null are left unset.
      String value = driver.getDefaultValue(p.getId());
      if (value != null) {
        props.setProperty(p.getId(), value);
      }
    }
    // keyValues come in key, value pairs and override the defaults; an odd count runs past the end
    // of the array.
    for (int i = 0; i < keyValues.length; i += 2) {
      props.setProperty(keyValues[i], keyValues[i + 1]);
    }
    // Set last, so the driver's name replaces any value passed for this key.
    props.setProperty("raltavio.name", driver.getName());
    return props;
  }

  public String getCompetitionWebId() {
    return cc.getCompetition().getWebId();
  }

  public File getCompetitionFile() {
    return null;
  }

  public CompetitionCtrl getCompetitionCtrl() {
    return cc;
  }

  public Dive getCurrentDive() {
    return cc.getDiveCtrl().getDive(diver, round);
  }

  public SyncroDive getCurrentSyncroDive() {
    return cc.getDiveCtrl().getSyncroDive(getCurrentDive());
  }

  public Diver getCurrentDiver() {
    return diver;
  }

  public Event getCurrentEvent() {
    return event;
  }

  public String getEventName(Event event) {
    return cc.getEventCtrl().getEventName(event);
  }

  public int getJudgeCount() {
    return cc.getEventCtrl().getJudgeCountA(event);
  }

  public AwardState getCurrentAwards(AwardState rtn) {
    // Hands out a clone of awardFields, so changes the device makes to rtn.awards do not reach the
    // host's fields. All maximum and penalty fields are 255.
    rtn.awards = awardFields.clone();
    rtn.max1 = rtn.max2 = rtn.maxS = 255;
    rtn.penalty1 = rtn.penalty2 = rtn.penaltyS = 255;
    return rtn;
  }

  public NameFormat getNameFormat() {
    return cc.getNameFormat();
  }

  public DateFormat getDateFormat() {
    return cc.getDateFormat();
  }

  public DateFormat getDateTimeFormat() {
    return cc.getDateTimeFormat(DateFormat.SHORT);
  }

  public void requestUpdate(Device device, Object data) {
  }

  public void updateAwards(Device device, AwardRequest request, boolean last, AwardResponse... awards) {
    updates.add(new Update(request, last, awards));
  }

  public void log(Device device, String msg) {
  }

  public void logError(Device device, String msg) {
    errors.add(msg);
  }

  /**
   * The error text goes to the same queue as logError, so a test sees a closing device there too.
   */
  public void deviceClosed(Device device, String error) {
    errors.add(error);
  }

  public Window getHostWindow() {
    return null;
  }

  public void setAttribute(Object key, Object value) {
    attributes.put(key, value);
  }

  public Object getAttribute(Object key) {
    return attributes.get(key);
  }

  public boolean showNextPageDialog() {
    return false;
  }
}
