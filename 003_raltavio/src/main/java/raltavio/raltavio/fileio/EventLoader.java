/*
 * Reads one event from a block-structured raltavio file into the given Event and persists the
 * event's dependent rows (divers, judge assignments, phase links, properties, phase schedules)
 * through the entity manager of the shared RaltavioFileLoader. load picks a reader by format
 * version: RALTAVIO_3 and RALTAVIO_4 go to loadV12, and every other version goes to loadV3.
 * loadV12 walks blocks with nextBlock, allows one level of EVENT_LOCAL nesting, and holds back
 * phase links, dates and start-list properties until the closing end block. loadV3 loops with
 * startBlock, persists links as it reads them, and works out start and end times after the loop.
 * The helpers draw pks from the loader's sequences and use its diver, judge and competition
 * loaders; phaseQuery is created once and reused by every later phase-link check.
 */
package raltavio.raltavio.fileio;

import raltavio.raltavio.EventFormat;
import raltavio.raltavio.Property;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventPhase;
import raltavio.raltavio.data.EventPhaseSched;
import raltavio.raltavio.data.EventProperty;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.JudgeAssign;
import raltavio.platform.persistence.Query;

import java.io.IOException;
import java.util.Date;

/**
 * Load an event from a raltavio file
 */
public class EventLoader {
    /**
     * Source of the entity manager, the sequences and the sub-loaders; the code calls
     * compLoader.getCompetition().getStartDate() without a null check on the competition.
     */
    private final RaltavioFileLoader fileLoader;

    /**
     * Created on the first call to addEventPhaseIfNotExists and then reused with fresh parameters,
     * so each EventLoader prepares the query only once.
     */
    private Query phaseQuery;

    /**
     * Constructor
     * @param fileLoader Using this in the backgound
     */
    EventLoader(RaltavioFileLoader fileLoader) {
        this.fileLoader = fileLoader;
    }

    /**
     * Add a phase record if it doesn't exists already
     * @param event Event-pk
     * @param phase Phase-pk
     * @param linkPk Link to phase with this pk
     */
    private void addEventPhaseIfNotExists(int event, int phase, int linkPk) {
        // Lazy creation, so the query is never built for files that create no phase links.
        if (phaseQuery == null) {
            phaseQuery = fileLoader.em.createQuery("SELECT p FROM EventPhase p WHERE p.eventPk = :event AND p.phaseEventPk = :phase");
        }
        phaseQuery.setParameter("event", event);
        // The ":phase" parameter is bound to linkPk, not to phase, so the lookup matches on the
        // pair (event, linked event) alone; a second link between the same two events with another
        // phase number is not added.
        phaseQuery.setParameter("phase", linkPk);
        if (phaseQuery.getResultList().isEmpty()) {
            EventPhase ep = new EventPhase();
            ep.setEventPk(event);
            ep.setPhase(phase);
            ep.setPhaseEventPk(linkPk);
            fileLoader.em.persist(ep);
        }
    }

    /**
     * Put a judge (reference) into an event
     * @param event Event to modify
     * @param jpk Judge-id
     * @param block The block with the type and position of the judge in legacy format
     */
    private void addJudge(Event event, int jpk, DCFile.Block block) {
        // The event pk must already be set, because it is copied into the assignment here.
        JudgeAssign ja = new JudgeAssign();
        ja.setJudgePk(jpk);
        ja.setEventPk(event.getPk());
        // The block's data is cast to the legacy JudgeAssign, which supplies panel and position
        // for this block type; a block carrying other data would fail at this cast.
        raltavio.raltavio.JudgeAssign legacyAssign = (raltavio.raltavio.JudgeAssign)block.data;
        ja.setPanel(legacyAssign.panel.value);
        ja.setPos(legacyAssign.pos);
        fileLoader.em.persist(ja);
    }

    /**
     * Load a phase-schedule entry
     * @param in Stream to load from
     * @param event Event to modify
     * @throws IOException In case of file error
     * @throws InvalidFileException In case of invalid file data
     */
    private void loadPhaseSched(RaltavioFileInput in, Event event) throws IOException, InvalidFileException {
        // Every schedule block is persisted, even when none of the known sub-blocks is present; in
        // that case the fields keep their defaults.
        EventPhaseSched eps = new EventPhaseSched();
        eps.setEventPk(event.getPk());
        // Reads sub-blocks until startBlock reports the end of the enclosing block; unknown
        // sub-blocks are skipped so that they don't stop the read.
        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.EVENT_PHASE_SCHED_PHASE)) {
                eps.setPhase(in.readInt());
            } else if (in.isBlock(DCFile.Block.EVENT_PHASE_START_TIME)) {
                eps.setStartTime(in.readDate());
            } else if (in.isBlock(DCFile.Block.EVENT_PHASE_END_TIME)) {
                eps.setEndTime(in.readDate());
            } else if (in.isBlock(DCFile.Block.EVENT_PHASE_DESCR)) {
                eps.setSchedDescr(in.readString());
            } else {
                in.skipBlock();
            }
        }
        fileLoader.em.persist(eps);
    }

    /**
     * Load one property (from a block)
     * @param in Stream to load from
     * @param event Event to modify
     * @throws IOException In case of file error
     * @throws InvalidFileException In case of invalid file data
     */
    private void loadProperty(RaltavioFileInput in, Event event) throws IOException, InvalidFileException {
        EventProperty ep = new EventProperty();
        // Each property gets its own pk from the EVENT_PROP sequence before it is persisted.
        ep.setPk(fileLoader.nextSequence("EVENT_PROP"));
        ep.setEventPk(event.getPk());
        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.PROP_ID)) {
                ep.setId(in.readInt());
            } else if (in.isBlock(DCFile.Block.PROP_TYPE)) {
                ep.setType(in.readInt());
            } else if (in.isBlock(DCFile.Block.PROP_DATA)) {
                // PROP_DATA is decoded using the type that has already been read, so this relies
                // on PROP_TYPE coming earlier in the block; any type other than STRING is read as
                // an int.
                switch (Property.Type.valueOf(ep.getType())) {
                case STRING:
                    ep.setSval(in.readString());
                    break;
                case INTEGER:
                default:
                    ep.setIval(in.readInt());
                }
            } else {
                in.skipBlock();
            }
        }
        fileLoader.em.persist(ep);
    }

    /**
     * Load one diver (assigned to this event)
     * @param in Stream to load from
     * @param event Event to modify
     * @param diverPos >=0: Sequence number in start-list. -1: This is a non-startlisted diver.
     * @throws IOException In case of file error
     * @throws InvalidFileException In case of invalid file data
     * @return The modified diver-position (increased if appropriate, to supply it for the next call)
     */
    private int loadDiver(RaltavioFileInput in, Event event, int diverPos) throws IOException, InvalidFileException {
        // The diver reader gets the entered sub-block, the syncro flag and the event type's dive
        // maximum, so the event's series and type must already be set by the time a DIVER block is
        // reached.
        Diver diver = fileLoader.diverLoader.load(
                in.enterBlock(), new Diver(), event.isSyncro(), event.getEventType().getMaxDives()
        );
        diver.setCompPk(fileLoader.compLoader.getPk());
        diver.setEventPk(event.getPk());
        // A value of -1 leaves whatever position the diver loader set; 0 or more overwrites it.
        if (diverPos > -1) {
            diver.setPosition(diverPos);
            // Only a numbered start-list advances: starting from 1, divers get 1, 2, 3, and so on,
            // while with 0 every diver gets position 0 and the counter stays at 0.
            if (diverPos>0) {
                diverPos++;
            }
        }
        fileLoader.em.persist(diver);
        // The DIVER sequence is moved with the loaded diver's pk only for RALTAVIO_6 and newer
        // files.
        if (!in.getFileFormatVersion().isOlderThan(DCFile.Version.RALTAVIO_6)) {
            fileLoader.moveSequence("DIVER", diver.getPk());
        }
        return diverPos;
    }

    /**
     * Load an event from a raltavio-v12-file
     * @param in Stream to load from
     * @param event Event to modify
     * @return Loaded event (=param event)
     * @throws IOException In case of file error
     * @throws InvalidFileException In case of invalid file data
     */
    private Event loadV12(RaltavioFileInput in, Event event) throws IOException, InvalidFileException {
        // Only RALTAVIO_3 files get a fresh pk from the EVENT sequence here; a DBDATA block read
        // later still replaces it.
        if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_3)) {
            event.setPk(fileLoader.em.nextSequence("EVENT"));
        }
        // Defaults for fields the old formats may not carry; a later PANELS or JFLAGS block
        // overrides panel select and judge counts.
        event.setRuleset("legacy");
        event.setPanelSelect(2047);
        event.setSyncroJudges(15);
        event.setTechJudges(12);
        // Tracks whether reading is inside EVENT_LOCAL; its end block only clears this flag, and
        // the next end block finishes the event.
        boolean localBlock = false;
        // competition phases
        Integer preliminaryPk = null, semiAPk = null, semiBPk = null, finalPk = null;
        // Zero-based day offset from the competition start (EVENT_DAY minus 1).
        int day = 0;
        int block;
        // start-list
        int diverPos = 0;
        // Stays null when there is no EVENT_LIMITED_DIVES block; in that case ddLimit is never
        // stored either.
        Integer limitedCount = null;
        int ddLimit = 0;
        // Leaves only through the break at the outer end block, after all deferred rows have been
        // persisted.
        for (;;) {
            block = in.nextBlock();
            if (DCFile.Block.DBDATA.isBlock(block)) {
                event.setPk(fileLoader.loadPk(in.enterBlock()));
            } else if (DCFile.Block.EVENT_LOCAL.isBlock(block)) {
                if (localBlock) {
                    throw new InvalidFileException("nested EVENT_LOCAL");
                }
                localBlock = true;
                in.enterBlock();
            } else if (in.isEndBlock()) {
                if (localBlock) {
                    localBlock = false;
                } else {
                    Date compStartDate = fileLoader.compLoader.getCompetition().getStartDate();
                    if (compStartDate != null) {
                        // Start and end are both set to the same day. For example, EVENT_DAY 3
                        // gives day 2, which is the competition start plus 2*86400000 ms. If the
                        // competition has no start date, both stay unset.
                        event.setStartTime(new Date(compStartDate.getTime()+day*24*60*60*1000L));
                        event.setEndTime(new Date(compStartDate.getTime()+day*24*60*60*1000L));
                    }
                    // Within loadV12 this means RALTAVIO_4 only; links are built at the end
                    // because the phase and the linked pks may arrive in any order.
                    if (!in.isFileFormatVersion(DCFile.Version.RALTAVIO_3)) {
                        // store competition phases
                        if (preliminaryPk == null && event.getCupType() != 0 && event.getPhase() == 0) {
                            preliminaryPk = event.getPk();
                        }
                        if (preliminaryPk != null) {
                            // Links run both ways: this event points to the preliminary with phase
                            // 0, and the preliminary points back with this event's phase. When the
                            // event is its own preliminary, both calls look up the same (pk, pk)
                            // pair, so only the first one inserts a row.
                            addEventPhaseIfNotExists(event.getPk(), 0, preliminaryPk);
                            addEventPhaseIfNotExists(preliminaryPk, event.getPhase(), event.getPk());
                        }
                        if (semiAPk != null) {
                            // The semifinals and the final are linked in the same way, using phase
                            // 2, phase 3 and EventFormat.PHASE_FINAL.
                            addEventPhaseIfNotExists(event.getPk(), 2, semiAPk);
                            addEventPhaseIfNotExists(semiAPk, event.getPhase(), event.getPk());
                        }
                        if (semiBPk != null) {
                            addEventPhaseIfNotExists(event.getPk(), 3, semiBPk);
                            addEventPhaseIfNotExists(semiBPk, event.getPhase(), event.getPk());
                        }
                        if (finalPk != null) {
                            addEventPhaseIfNotExists(event.getPk(), EventFormat.PHASE_FINAL, finalPk);
                            addEventPhaseIfNotExists(finalPk, event.getPhase(), event.getPk());
                        }
                    }
                    // fill startlist properties (limited divers, dd-limit)
                    if (limitedCount != null) {
                        EventProperty ep = new EventProperty();
                        ep.setPk(fileLoader.nextSequence("EVENT_PROP"));
                        ep.setEventPk(event.getPk());
                        ep.setIval(limitedCount);
                        ep.setId(2);
                        ep.setType(Property.Type.INTEGER.value);
                        fileLoader.em.persist(ep);
                        ep = new EventProperty();
                        ep.setPk(fileLoader.nextSequence("EVENT_PROP"));
                        ep.setEventPk(event.getPk());
                        // Moves the low byte up to bits 16 to 23 and shifts the rest down by 8.
                        // For example, 0x0203 gives (0x03<<16)|0x02 = 0x030002.
                        ep.setIval(((ddLimit & 0xFF)<<16)|(ddLimit>>8));
                        ep.setId(3);
                        ep.setType(Property.Type.NUMBER.value);
                        fileLoader.em.persist(ep);
                    }
                    break;
                }
            } else if (DCFile.Block.EVENT_SERIES.isBlock(block)) {
                event.setSeries(in.readInt());
                if (event.isSyncro()) {
                    // convert old syncro series (numbers) into new series (flags)
                    int series = 128;
                    if ((event.getSeries() & 1) != 0) {
                        series |= 1;
                    } else {
                        series |= 2;
                    }
                    if ((event.getSeries() & 4) != 0) {
                        series |= 0x200;
                    } else {
                        series |= 0x400;
                    }
                    event.setSeries(series);
                }
            } else if (DCFile.Block.EVENT_COMP_TYPE.isBlock(block)) {
                event.setCupType(in.readInt());
            } else if (DCFile.Block.EVENT_COMP_PHASE.isBlock(block)) {
                event.setPhase(in.readInt());
            } else if (DCFile.Block.EVENT_PHASE_NAME.isBlock(block)) {
                event.setPhaseName(in.readString());
            } else if (DCFile.Block.EVENT_PRELIMINARY.isBlock(block)) {
                preliminaryPk = in.readInt();
            } else if (DCFile.Block.EVENT_SEMIFINAL_A.isBlock(block)) {
                semiAPk = in.readInt();
            } else if (DCFile.Block.EVENT_SEMIFINAL_B.isBlock(block)) {
                semiBPk = in.readInt();
                // The comparison uses the pk already held by the event, so the result depends on
                // the pk (DBDATA) having been read before this block; phase 3 matches the number
                // used for semifinal B links above.
                if (semiBPk.equals(event.getPk())) {
                    // event is its own semifinal B
                    event.setPhase(3);
                }
            } else if (DCFile.Block.EVENT_FINAL.isBlock(block)) {
                finalPk = in.readInt();
            } else if (DCFile.Block.EVENT_DAY.isBlock(block)) {
                day = in.readInt()-1;
            } else if (DCFile.Block.EVENT_PANELS.isBlock(block)) {
                event.setPanelSelect(in.readInt());
            } else if (DCFile.Block.EVENT_JFLAGS.isBlock(block)) {
                int jflags = in.readInt();
                // For RALTAVIO_3, the first two set bits among the low nine are left alone, and
                // each further set bit i is also copied to bit i+9. For example, 7 becomes 7|2048
                // = 2055, which gives syncro 7 and tech 4.
                if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_3)) {
                    // convert old judge-flags (9 flags)
                    int t = 0;
                    for (int i=0; i<9; i++) {
                        if ((jflags&(1<<i))!=0) {
                            if (t == 2) {
                                jflags |= 1<<(i+9);
                            } else {
                                t++;
                            }
                        }
                    }
                }
                // The low nine bits hold the syncro judges and the bits above them hold the tech
                // judges.
                event.setSyncroJudges(jflags&511);
                event.setTechJudges(jflags>>9);
            } else if (
                    DCFile.Block.EVENT_SECRETARY_NAME.isBlock(block) ||
                    DCFile.Block.EVENT_JUDGE1_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE2_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE3_NAME.isBlock(block) ||
                    DCFile.Block.EVENT_JUDGE4_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE5_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE6_NAME.isBlock(block) ||
                    DCFile.Block.EVENT_JUDGE7_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE8_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE9_NAME.isBlock(block) ||
                    DCFile.Block.EVENT_JUDGE1B_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE2B_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE3B_NAME.isBlock(block) ||
                    DCFile.Block.EVENT_JUDGE4B_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE5B_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE6B_NAME.isBlock(block) ||
                    DCFile.Block.EVENT_JUDGE7B_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE8B_NAME.isBlock(block) || DCFile.Block.EVENT_JUDGE9B_NAME.isBlock(block) ||
                    DCFile.Block.EVENT_REFEREE_NAME.isBlock(block)
            ) {
                // Names without a matching judge are dropped without an error; getBlock passes the
                // current block descriptor, whose data addJudge casts.
                Judge judge = fileLoader.judgeLoader.findByLegacyName(in.readString());
                if (judge != null) {
                    addJudge(event, judge.getPk(), in.getBlock());
                }
            } else if (DCFile.Block.EVENT_HAS_STARTLIST.isBlock(block)) {
                in.emptyBlock();
                // Start-list numbering begins at 1; without this block every diver keeps position
                // 0.
                diverPos = 1;
            } else if (DCFile.Block.EVENT_LIMITED_DIVES.isBlock(block)) {
                limitedCount = in.readInt();
            } else if (DCFile.Block.EVENT_DD_LIMIT.isBlock(block)) {
                ddLimit = in.readInt();
            } else if (DCFile.Block.DIVER.isBlock(block)) {
                diverPos = loadDiver(in, event, diverPos);
            } else {
                // Unknown blocks are skipped, so unhandled data does not stop the load.
                in.skipBlock();
            }
        }
        return event;
    }

    /**
     * Load an event from a raltavio-v3-file
     * @param in Stream to load from
     * @param event Event to modify
     * @return Loaded event (=param event)
     * @throws IOException In case of file error
     * @throws InvalidFileException In case of invalid file data
     */
    private Event loadV3(RaltavioFileInput in, Event event) throws IOException, InvalidFileException {
        event.setPanelSelect(2047);
        event.setSyncroJudges(15);
        event.setTechJudges(12);
        // The end time is cleared so that a missing END_DATE or time block leaves it null rather
        // than carrying over an earlier value.
        event.setEndTime(null);
        // Set by any of the day, start-time or end-time blocks; the times derived from them then
        // replace any START_DATE or END_DATE read in the loop.
        boolean convTime = false;
        int day = 0, startTime = 0, endTime = 0;
        // start-list
        int diverPos = in.getFileFormatVersion().isOlderThan(DCFile.Version.RALTAVIO_6) ? 0 : -1;
        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.DBDATA)) {
                event.setPk(fileLoader.loadPk(in.enterBlock()));
            } else if (in.isBlock(DCFile.Block.EVENT_SERIES)) {
                event.setSeries(in.readInt());
            } else if (in.isBlock(DCFile.Block.EVENT_COMP_TYPE)) {
                event.setCupType(in.readInt());
            } else if (in.isBlock(DCFile.Block.EVENT_COMP_PHASE)) {
                event.setPhase(in.readInt());
            } else if (in.isBlock(DCFile.Block.EVENT_PHASE_NAME)) {
                event.setPhaseName(in.readString());
            } else if (in.isBlock(DCFile.Block.EVENT_RULESET)) {
                event.setRuleset(in.readString());
            } else if (in.isBlock(DCFile.Block.EVENT_DESCRIPTION)) {
                event.setSchedDescr(in.readString());
            } else if (in.isBlock(DCFile.Block.EVENT_DAY)) {
                // Unlike loadV12, the day is used as stored, with no minus 1.
                day = in.readInt();
                convTime = true;
            } else if (in.isBlock(DCFile.Block.EVENT_START_TIME)) {
                int v = in.readInt();
                if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_5)) {
                    // In RALTAVIO_5 the hour sits in the low byte and the minutes above it. For
                    // example, v = (30<<8)|14 gives 14*3600+30*60 = 52200 seconds. Other versions
                    // store seconds directly.
                    startTime = (v & 255)*3600+(v >> 8)*60;
                } else {
                    startTime = v;
                }
                convTime = true;
            } else if (in.isBlock(DCFile.Block.EVENT_END_TIME)) {
                int v = in.readInt();
                if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_5)) {
                    endTime = (v & 255)*3600+(v >> 8)*60;
                } else {
                    endTime = v;
                }
                convTime = true;
            } else if (in.isBlock(DCFile.Block.EVENT_START_DATE)) {
                event.setStartTime(in.readDate());
            } else if (in.isBlock(DCFile.Block.EVENT_END_DATE)) {
                event.setEndTime(in.readDate());
            } else if (in.isBlock(DCFile.Block.EVENT_PANELS)) {
                event.setPanelSelect(in.readInt());
            } else if (in.isBlock(DCFile.Block.EVENT_JFLAGS)) {
                int jflags = in.readInt();
                if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_3)) {
                    // convert old judge-flags (9 flags)
                    int t = 0;
                    for (int i=0; i<9; i++) {
                        if ((jflags&(1<<i))!=0) {
                            if (t == 2) {
                                jflags |= 1<<(i+9);
                            } else {
                                t++;
                            }
                        }
                    }
                }
                event.setSyncroJudges(jflags&511);
                event.setTechJudges(jflags>>9);
            } else if (in.isBlock(DCFile.Block.EVENT_SYNCRO_JUDGES)) {
                // Explicit judge-count blocks and JFLAGS set the same fields, so whichever comes
                // last in the file wins.
                event.setSyncroJudges(in.readInt());
            } else if (in.isBlock(DCFile.Block.EVENT_SYNCRO_TECH_JUDGES)) {
                event.setTechJudges(in.readInt());
            } else if (in.isBlock(DCFile.Block.EVENT_HAS_STARTLIST)) {
                in.emptyBlock();
                diverPos = -1;
            } else if (in.isBlock(DCFile.Block.DIVER)) {
                diverPos = loadDiver(in, event, diverPos);
            } else if (in.isBlock(DCFile.Block.EVENT_TEAM_EVENT)) {
                // The team flag is taken from the result of emptyBlock.
                event.setTeamEvent(in.emptyBlock());
            } else if (in.isBlock(DCFile.Block.EVENT_PROPERTY)) {
                loadProperty(in.enterBlock(), event);
            } else if (in.isBlock(DCFile.Block.EVENT_JUDGE_LINK)) {
                // link[0] packs the panel above the low byte and the position in it, and link[1]
                // is the judge pk. For example, 0x0203 gives panel 2, position 3.
                int[] link = in.readInt2();
                JudgeAssign ja = new JudgeAssign();
                ja.setJudgePk(link[1]);
                ja.setEventPk(event.getPk());
                ja.setPanel(link[0] >> 8);
                ja.setPos(link[0] & 0xFF);
                fileLoader.em.persist(ja);
            } else if (in.isBlock(DCFile.Block.EVENT_NUMBER)) {
                // NUMBER and NUMBER2 both set the event number, so whichever comes last wins.
                event.setNumber(Integer.toString(in.readInt()));
            } else if (in.isBlock(DCFile.Block.EVENT_NUMBER2)) {
                event.setNumber(in.readString());
            } else if (
                    in.isBlock(DCFile.Block.EVENT_SECRETARY_ID) || in.isBlock(DCFile.Block.EVENT_REFEREE_ID) || in.isBlock(DCFile.Block.EVENT_REFEREE2_ID) ||
                    in.isBlock(DCFile.Block.EVENT_RESERVE_A_ID) || in.isBlock(DCFile.Block.EVENT_RESERVE_B_ID) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE1_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE2_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE3_ID) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE4_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE5_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE6_ID) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE7_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE8_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE9_ID) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE1B_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE2B_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE3B_ID) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE4B_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE5B_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE6B_ID) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE7B_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE8B_ID) || in.isBlock(DCFile.Block.EVENT_JUDGE9B_ID)
            ) {
                // ID blocks carry the judge pk itself, so no name lookup is done.
                addJudge(event, in.readInt(), in.getBlock());
            } else if (
                    in.isBlock(DCFile.Block.EVENT_SECRETARY_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE1_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE2_NAME) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE3_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE4_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE5_NAME) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE6_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE7_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE8_NAME) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE9_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE1B_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE2B_NAME) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE3B_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE4B_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE5B_NAME) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE6B_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE7B_NAME) || in.isBlock(DCFile.Block.EVENT_JUDGE8B_NAME) ||
                    in.isBlock(DCFile.Block.EVENT_JUDGE9B_NAME) || in.isBlock(DCFile.Block.EVENT_REFEREE_NAME)
            ) {
                Judge judge = fileLoader.judgeLoader.findByLegacyName(in.readString());
                if (judge != null) {
                    addJudge(event, judge.getPk(), in.getBlock());
                }
            } else if (in.isBlock(DCFile.Block.EVENT_PHASE)) {
                // Unlike loadV12, the link is persisted as read, with no duplicate check.
                int[] phaseLink = in.readInt2();
                EventPhase ep = new EventPhase();
                ep.setEventPk(event.getPk());
                ep.setPhase(phaseLink[0]);
                ep.setPhaseEventPk(phaseLink[1]);
                fileLoader.em.persist(ep);
            } else if (in.isBlock(DCFile.Block.EVENT_PHASE_SCHED)) {
                loadPhaseSched(in.enterBlock(), event);
            } else {
                in.skipBlock();
            }
        }
        // With no competition start date, the epoch is used as the base. For example, day 1 with
        // startTime 52200 gives base + 86400000 + 52200000 ms.
        if (convTime) {
            Date compStartDate = fileLoader.compLoader.getCompetition().getStartDate();
            if (compStartDate == null) {
                compStartDate = new Date(0);
            }
            event.setStartTime(new Date(compStartDate.getTime()+day*24*60*60*1000L+startTime*1000L));
            event.setEndTime(new Date(compStartDate.getTime()+day*24*60*60*1000L+endTime*1000L));
        } else if (event.getStartTime() == null) {
            Date compStartDate = fileLoader.compLoader.getCompetition().getStartDate();
            event.setStartTime(compStartDate);
            event.setEndTime(compStartDate);
        }
        // Used only when no EVENT_RULESET block was read.
        if (event.getRuleset() == null) {
            event.setRuleset("FINA-2009");
        }
        return event;
    }

    /**
     * Load an event from a raltavio-file
     * @param in Stream to load from
     * @param event Event to modify
     * @return Loaded event (=param event)
     * @throws IOException In case of file error
     * @throws InvalidFileException In case of invalid file data
     */
    public Event load(RaltavioFileInput in, Event event) throws IOException, InvalidFileException {
        // Only the two oldest versions use the legacy reader; every other version goes to loadV3.
        if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_3) || in.isFileFormatVersion(DCFile.Version.RALTAVIO_4)) {
            return loadV12(in, event);
        }
        return loadV3(in, event);
    }
}
