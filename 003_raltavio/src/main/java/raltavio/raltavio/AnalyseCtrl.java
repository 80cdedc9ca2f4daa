/*
 * Builds a JudgeAnalyse for one event, measuring each judge's awards against the median of their
 * judge type and ranking divers as each judge alone would place them. analyse first creates one
 * judge set per panel and judge type. Each set holds an entry for every diver with at least one
 * done dive. It then walks every done dive, adding the diver's result and each judge's own award
 * result to those entries and measuring how far each award strays from the median. Finally each
 * set's divers are sorted and ranked, once per judge and once by actual result.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class AnalyseCtrl
{
    private static final JudgeAssign.Panel[] PANEL_A = new JudgeAssign.Panel[] { JudgeAssign.Panel.A };
    private static final JudgeAssign.Panel[] PANELS = new JudgeAssign.Panel[] { JudgeAssign.Panel.A, JudgeAssign.Panel.B };
    private static final SyncroJudgeType[] TECH_A_TYPES = new SyncroJudgeType[] { SyncroJudgeType.TECH_A };

    private final CompetitionCtrl cc;
    private final EventCtrl ec;
    private final DiverCtrl dc;
    private final DiveCtrl divec;

    /**
     * The diver and dive controllers come from the competition controller. The event controller
     * answers panel and judge-count questions.
     */
    AnalyseCtrl(CompetitionCtrl cc, EventCtrl ec) {
        this.cc = cc;
        this.ec = ec;
        this.dc = cc.getDiverCtrl();
        this.divec = cc.getDiveCtrl();
    }

    /**
     * Panelled events split dives between panels A and B; all others use A only.
     */
    private JudgeAssign.Panel[] getPanels(Event event) {
        return ec.isPanelled(event) ? PANELS : PANEL_A;
    }

    /**
     * Synchro events analyse each judge type separately, while other events treat every judge as
     * TECH_A.
     */
    private SyncroJudgeType[] getJudgeTypes(Event event) {
        return event.isSyncro() ? SyncroJudgeType.values() : TECH_A_TYPES;
    }

    JudgeAnalyse analyse(Event event) {
        event.getRoundCount(ec);

        // Divers with no done dive are dropped, so they get no entry in any judge set.
        List<Diver> divers = ec.getDivers(event);

        for (Iterator<Diver> di = divers.iterator(); di.hasNext();) {
            if (dc.getDoneDiveCount(di.next()) == 0)
                di.remove();
        }

        // jtypes gives the type of each judge position. The counts per type size the median
        // buffers, and non-synchro events mark every position TECH_A.
        int njudges = ec.getJudgeCountA(event);
        SyncroJudgeType[] jtypes = new SyncroJudgeType[njudges];
        int njudges_a = 0;
        int njudges_b = 0;
        int njudges_s = 0;
        SeriesRules rules = event.getSeriesRules(cc);

        if (event.isSyncro()) {
            for (int i = 0; i < njudges; i++) {
                jtypes[i] = event.getJudgeType(i);
                switch (jtypes[i]) {
                    case TECH_A:
                        njudges_a++;
                        break;
                    case TECH_B:
                        njudges_b++;
                        break;
                    case SYNCRO:
                        njudges_s++;
                        break;
                }
            }
        }
        else {
            njudges_a = njudges;
            njudges_b = njudges_s = 0;
            Arrays.fill(jtypes, SyncroJudgeType.TECH_A);
        }

        JudgeAnalyse an = new JudgeAnalyse();
        for (JudgeAssign.Panel panel : getPanels(event)) {
            for (SyncroJudgeType jtype : getJudgeTypes(event)) {
                // In a synchro event a set holds only judges of its own type; otherwise every
                // judge position is in it.
                JudgeAnalyse.JudgeSet js = new JudgeAnalyse.JudgeSet(panel, jtype);

                for (int i = 0; i < njudges; i++) {
                    if (event.isSyncro()) {
                        if (event.getJudgeType(i) == jtype) {
                            js.getJudges().add(new JudgeAssign(panel, i));
                        }
                    }
                    else {
                        js.getJudges().add(new JudgeAssign(panel, i));
                    }
                }

                // Each diver entry gets a JudgeData at the positions of this set's judges only, so
                // dd.judges is indexed by judge position.
                for (Diver diver : divers) {
                    JudgeAnalyse.DiverData dd = new JudgeAnalyse.DiverData(diver);
                    for (JudgeAssign ja : js.getJudges()) {
                        dd.judges[ja.pos] = new JudgeAnalyse.JudgeData();
                    }
                    js.getDivers().add(dd);
                }

                an.getJudgeSets().add(js);
            }
        }

        // One award buffer per judge type, indexed by the type's ordinal and sized to the number
        // of judges of that type. The buffers are reused for every dive.
        int[][] medianAwards = new int[3][];
        medianAwards[SyncroJudgeType.TECH_A.ordinal()] = new int[njudges_a];
        medianAwards[SyncroJudgeType.TECH_B.ordinal()] = new int[njudges_b];
        medianAwards[SyncroJudgeType.SYNCRO.ordinal()] = new int[njudges_s];
        int[] medianPos = new int[3];

        for (Diver diver : divers) {
            for (Dive dive : dc.getDives(diver)) {
                if (!dive.isDone()) continue;

                // The dive's number decides which panel's judge sets it counts toward.
                JudgeAssign.Panel panel = event.getPanel(dive.getNumber());

                if (event.isSyncro()) {
                    // The rules split a synchro dive's result into three parts, added in order to
                    // the TECH_A, TECH_B and SYNCRO entries.
                    int[] results = rules.analyseSyncroResults(event, dive);
                    JudgeAnalyse.DiverData dd = an.getDiverData(diver, panel, SyncroJudgeType.TECH_A);
                    dd.result = ResultNum.add(dd.result, results[0]);
                    dd = an.getDiverData(diver, panel, SyncroJudgeType.TECH_B);
                    dd.result = ResultNum.add(dd.result, results[1]);
                    dd = an.getDiverData(diver, panel, SyncroJudgeType.SYNCRO);
                    dd.result = ResultNum.add(dd.result, results[2]);
                }
                else {
                    JudgeAnalyse.DiverData dd = an.getDiverData(diver, panel);
                    dd.result = ResultNum.add(dd.result, dive.getResult());
                }

                int[] awards = divec.getEffectiveAwards(event, dive);

                // Positions restart at zero for each dive. Each buffer is then refilled with this
                // dive's awards, grouped by judge type in judge order.
                medianPos[2] = medianPos[1] = medianPos[0] = 0;
                for (int i = 0; i < njudges; i++) {
                    int index = jtypes[i].ordinal();
                    int[] typeAwards = medianAwards[index];
                    typeAwards[medianPos[index]++] = awards[i];
                }
                // getMedian sorts the buffers in place, which does no harm because they are
                // overwritten for the next dive.
                int median_a = getMedian(medianAwards[SyncroJudgeType.TECH_A.ordinal()]);
                int median_b = getMedian(medianAwards[SyncroJudgeType.TECH_B.ordinal()]);
                int median_s = getMedian(medianAwards[SyncroJudgeType.SYNCRO.ordinal()]);

                for (int i = 0; i < njudges; i++) {
                    JudgeAnalyse.DiverData dd = an.getDiverData(diver, panel, jtypes[i]);
                    JudgeAnalyse.JudgeData jd = dd.judges[i];
                    int award = awards[i];

                    // The rules score each judge's single award with dive.getDd(), and the scores
                    // are summed over the diver's dives. Synchro events pick the synchro or
                    // technical formula by judge type.
                    int jresult;
                    if (event.isSyncro()) {
                        if (jtypes[i] == SyncroJudgeType.SYNCRO) {
                            jresult = rules.calculateSyncroAwardResult(event, dive.getDd(), award);
                        }
                        else {
                            jresult = rules.calculateTechnicalAwardResult(event, dive.getDd(), award);
                        }
                    }
                    else {
                        jresult = rules.calculateAwardResult(event, dive.getDd(), award);
                    }
                    jd.result = ResultNum.add(jd.result, jresult);

                    int median;
                    switch (jtypes[i]) {
                        case TECH_A:
                            median = median_a;
                            break;
                        case TECH_B:
                            median = median_b;
                            break;
                        case SYNCRO:
                            median = median_s;
                            break;
                        default:
                            throw new IllegalStateException(jtypes[i].name());
                    }
                    // Deviations are counted in award units of half points, and an award equal to
                    // the median adds zero through the else branch. Example: with median 13, award
                    // 16 adds 3 to diffUp and counts a pull-up since 16 > 14. Award 12 adds 1 to
                    // diffDown but is no pull-down, as it is not below 12.
                    if (award > median) {
                        jd.diffUp += award - median;
                        if (award > median + 1)
                            jd.pullUpCount++;
                    }
                    else {
                        jd.diffDown += median - award;
                        if (award < median - 1)
                            jd.pullDownCount++;
                    }
                }
            }
        }

        for (JudgeAnalyse.JudgeSet js : an.getJudgeSets()) {
            List<JudgeAnalyse.DiverData> divers2 = js.getDivers();

            for (JudgeAssign ja : js.getJudges()) {
                // Sorting for one judge puts that judge's highest result first. Equal results
                // share a rank and the next distinct result takes its position, so results 50, 50,
                // 40 get ranks 1, 1, 3.
                Collections.sort(divers2, new JudgeResultCmp(ja));
                int pos = 1, rank = 0, prev = -1;
                for (JudgeAnalyse.DiverData dd : divers2) {
                    JudgeAnalyse.JudgeData jd = dd.getJudgeData(ja);
                    if (jd.result != prev) {
                        rank = pos;
                        prev = jd.result;
                    }
                    jd.rank = rank;
                    pos += 1;
                }
            }

            // The same ranking again, by each diver's actual summed result.
            Collections.sort(divers2, DiverResultCmp.INSTANCE);
            int pos = 1, rank = 0, prev = -1;
            for (JudgeAnalyse.DiverData dd : divers2) {
                if (dd.result != prev) {
                    rank = pos;
                    prev = dd.result;
                }
                dd.rank = rank;
                pos += 1;
            }
        }

        return an;
    }

    /**
     * An empty buffer gives 0. Two awards are averaged with the half rounded down, so 12 and 15
     * give 13. Other sizes take the element at length/2: sorted 10, 12, 13, 14, 16 give 13, and
     * four awards give the upper of the middle pair.
     */
    private int getMedian(int[] awards) {
        if (awards.length == 0) return 0;
        // the awards arrive in judge order; a median needs them ordered by value
        Arrays.sort(awards);
        if (awards.length == 2) return (awards[0] + awards[1]) >> 1;
        return awards[awards.length >> 1];
    }

    /**
     * Orders diver entries by one judge's result, highest first.
     */
    private static final class JudgeResultCmp implements Comparator<JudgeAnalyse.DiverData> {
        private final JudgeAssign ja;
        JudgeResultCmp(JudgeAssign ja) { this.ja = ja; }
        @Override
        public int compare(JudgeAnalyse.DiverData a, JudgeAnalyse.DiverData b) {
            int r1 = a.getJudgeData(ja).result;
            int r2 = b.getJudgeData(ja).result;
            return ResultNum.compare(r2, r1);
        }
    }

    /**
     * Orders diver entries by their summed result, highest first. One shared instance serves all
     * callers, since it has no state.
     */
    private static final class DiverResultCmp implements Comparator<JudgeAnalyse.DiverData> {
        static final DiverResultCmp INSTANCE = new DiverResultCmp();
        @Override
        public int compare(JudgeAnalyse.DiverData a, JudgeAnalyse.DiverData b) {
            return ResultNum.compare(b.result, a.result);
        }
    }
}
