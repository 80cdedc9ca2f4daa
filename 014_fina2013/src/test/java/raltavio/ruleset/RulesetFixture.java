/*
 * Builds a test harness around one ruleset. It finds the factory by name with ServiceLoader and
 * makes a ruleset over a CompetitionContext that this fixture answers. Event, Diver, Dive and
 * Participant are fake dynamic proxies that answer by method name. The constructor records the
 * ruleset's own default event and diver property values so the context can hand them back. Tests
 * then add participants, may set result, and call check, which rebuilds the shared dives array
 * from short codes and runs the ruleset's diver check over it.
 */
package raltavio.ruleset;

import raltavio.competition.CompetitionContext;
import raltavio.competition.Dive;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Participant;
import raltavio.competition.Property;
import raltavio.competition.Ruleset;
import raltavio.competition.RulesetFactory;
import raltavio.competition.Series;
import raltavio.competition.fina.FINA2013;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.BiFunction;

/**
 * One diver in one event of a ruleset that is found as the core finds it: by name among the
 * RulesetFactory services of the class path. The competition context answers from the dives and
 * participants set here, and property values default to those the ruleset itself gives.
 */
public class RulesetFixture {
    public final Ruleset ruleset;
    public final Series series;
    public final Event event;
    public final Diver diver;
    public final List<Participant> participants = new ArrayList<>();
    /**
     * Read by the diver proxy on every getResult call, so a test can change it between calls
     * without rebuilding the fixture.
     */
    public Object result;
    /**
     * Replaced by each check; the context and the dive proxies read this field when they are
     * asked, not when they are built.
     */
    private Dive[] dives = new Dive[0];
    /**
     * Default property values keyed by property id, filled once in the constructor; answer uses
     * the event map when the asked-about object is the event itself and the diver map otherwise.
     */
    private final Map<Integer, Object> eventProps = new HashMap<>();
    private final Map<Integer, Object> diverProps = new HashMap<>();

    /** @return the factory of the ruleset name, as the core's ServiceLoader lookup finds it */
    public static RulesetFactory factory(String name) {
        // Returns the first service whose getRulesetName matches exactly, or null when none does,
        // in which case the constructor fails at newInstance.
        for (RulesetFactory rf : ServiceLoader.load(RulesetFactory.class)) {
            if (rf.getRulesetName().equals(name)) {
                return rf;
            }
        }
        return null;
    }

    public static Series series(Series.Type type, Series.Gender gender, Series.AgeGroup age, Series.Height height,
            int systemId, int phaseId) {
        Series s = new Series(type);
        s.setGender(gender);
        s.setAgeGroup(age);
        s.setHeight(height);
        s.setSystemId(systemId);
        s.setPhaseId(phaseId);
        return s;
    }

    public static Participant participant(int birthYear, Participant.Gender gender) {
        // Any other method answers null, or 0 and false for int and boolean returns through fake.
        return fake(Participant.class, (m, a) -> m.equals("getBirthYear") ? birthYear
                : m.equals("getGender") ? gender : null);
    }

    public RulesetFixture(String rulesetName, Series series) {
        this.series = series;
        Date start = new GregorianCalendar(2017, 5, 1).getTime();
        // isSyncro follows the series type, so only SYNCRO series mark the event as synchronised;
        // every other Event method gets the fake's defaults.
        event = fake(Event.class, (m, a) -> m.equals("getSeries") ? series : m.equals("getStartDate") ? start
                : m.equals("isSyncro") ? series.getType() == Series.Type.SYNCRO : null);
        diver = fake(Diver.class, (m, a) -> m.equals("getResult") ? result : null);
        // The ruleset must exist before its default properties are read below; the context
        // delegates to answer, so its replies follow the fixture's current fields.
        ruleset = factory(rulesetName).newInstance(fake(CompetitionContext.class, this::answer));
        for (Property p : ruleset.getEventProperties(event)) {
            eventProps.put(p.getId(), p.getValue());
        }
        for (Property p : ruleset.getDiverProperties(event, diver)) {
            diverProps.put(p.getId(), p.getValue());
        }
    }

    /**
     * Checks the diver with a dive list of "code" or "code@height" (else the series' default height);
     * a leading "s" marks a synchronised dive of a team.
     */
    public Ruleset.DiverCheckResult check(String... list) {
        dives = new Dive[list.length];
        for (int i = 0; i < list.length; i++) {
            // "109C@1" splits into code "109C" and height "1"; "s5132D@1" gives syncro true and
            // code "5132D"; without "@" the series' DEFAULT_HEIGHT property is used.
            String[] parts = list[i].split("@");
            boolean syncro = parts[0].startsWith("s");
            String code = syncro ? parts[0].substring(1) : parts[0];
            Height height = parts.length > 1 ? Height.parse(parts[1])
                    : (Height) ruleset.getSeriesProperty(series, event, Ruleset.SeriesProperty.DEFAULT_HEIGHT);
            // An effectively final copy of i, since the lambda cannot capture the loop variable.
            int position = i;
            dives[i] = fake(Dive.class, (m, a) -> {
                switch (m) {
                case "getPosition": return position;
                // Alternates 0 and 1 by position: positions 0, 1, 2 give 0, 1, 0.
                case "getDiver": return position & 1;
                case "getDive": return ruleset.parseDive(event, code);
                case "getHeight": return height;
                case "isTeamSyncro": return syncro;
                // Looks the proxy up in the dives field at call time, so the ruleset computes DD
                // from this same fake dive.
                case "getDD": return ruleset.calculateDD(event, dives[position]);
                default: return null;
                }
            });
        }
        // The ruleset reads the dives back through the context's getDives and getDive answers.
        return ruleset.checkDiver(event, diver);
    }

    private Object answer(String method, Object[] a) {
        switch (method) {
        case "getLocale": return Locale.ENGLISH;
        case "getString": return ((CompetitionContext.StockString) a[0]).name();
        case "parseStandardDive": return FINA2013.parseDive((String) a[0]);
        case "standardDiveToString": return FINA2013.toString((raltavio.competition.DiveNumber) a[0]);
        case "standardSeriesToString": return String.valueOf(a[0]);
        case "getSeriesProperty": return ruleset.getSeriesProperty(series, event, (Ruleset.SeriesProperty) a[1]);
        case "getPropertyValue": return (a[0] == event ? eventProps : diverProps).get(a[1]);
        case "getDives": return dives;
        // The dive index is taken from the last argument, whatever comes before it.
        case "getDive": return dives[(Integer) a[a.length - 1]];
        case "getDiver": return diver;
        case "getParticipant1": return participants.get(0);
        case "getParticipant2": return participants.size() > 1 ? participants.get(1) : null;
        case "getParticipants":
            if (a.length == 1) {
                return participants;
            }
            Dive dive = (Dive) a[1];
            // A synchronised dive goes to the first two participants, so at least two must be
            // added; other dives rotate by position, e.g. with two participants positions 0, 1, 2
            // go to participants 0, 1, 0.
            return dive.isTeamSyncro() ? participants.subList(0, 2).toArray(new Participant[0])
                    : new Participant[] { participants.get(dive.getPosition() % participants.size()) };
        default: return null;
        }
    }

    /** @return an instance of the interface whose methods answer by name (null, 0 or false by default) */
    static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            // equals is answered by identity, since the answer functions never see the other
            // object; every other call, hashCode and toString included, goes to answer with a
            // non-null argument array.
            Object v = m.getName().equals("equals") ? (Object) (proxy == args[0])
                    : answer.apply(m.getName(), args == null ? new Object[0] : args);
            // A proxy may not return null for a primitive return type, so unanswered boolean and
            // int methods fall back to false and 0.
            if (v == null && m.getReturnType() == boolean.class) {
                return false;
            }
            return v == null && m.getReturnType() == int.class ? (Object) 0 : v;
        }));
    }
}
