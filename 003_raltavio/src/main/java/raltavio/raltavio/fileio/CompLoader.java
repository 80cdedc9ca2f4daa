/*
 * Reads one competition container block by block, fills a new Competition from its scalar blocks,
 * and hands each nested entity block to the matching loader on the shared RaltavioFileLoader. The
 * competition is persisted before the loop so that each child can be stamped with its pk. Each
 * child then follows the same steps: take a pk from the loader's sequence, load, persist, and for
 * most types move the sequence to the child's pk. User-rules blocks are only buffered while
 * loading, and getUserRulesets inflates and parses them later. load must run before getPk,
 * loadEvent or getUserRulesets can use comp.
 */
package raltavio.raltavio.fileio;

import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Schedule;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.userrules.UserRulesets;
import raltavio.raltavio.userrules.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

import org.xml.sax.SAXException;

/**
 * Loads the COMPETITION container of a Raltavio file: the competition
 * itself and, through the other loaders, everything it holds.
 */
public class CompLoader {
    /**
     * Shared file loader that supplies the entity manager, the pk sequences and the per-type child
     * loaders.
     */
    private final RaltavioFileLoader l;
    private Competition comp;
    /**
     * Bytes of every COMP_USERRULES block, appended in file order; it stays null when the file has
     * none.
     */
    private ByteArrayOutputStream userRules;

    CompLoader(RaltavioFileLoader l) {
        this.l = l;
    }

    public Competition getCompetition() {
        return comp;
    }

    /**
     * Needs load to have run first; before that comp is null and this call throws
     * NullPointerException.
     */
    public Integer getPk() {
        return comp.getPk();
    }

    public void load(RaltavioFileInput in) throws IOException, InvalidFileException {
        comp = new Competition(true);
        // Files older than RALTAVIO_6 mark the competition as coming from the old format; a
        // RALTAVIO_5 file takes this branch.
        if (in.getFileFormatVersion().isOlderThan(DCFile.Version.RALTAVIO_6)) {
            comp.setOldFile(true);
        }
        // child loaders query by the competition pk
        l.em.persist(comp);
        // Counts DATE blocks: the first sets the start date and every later one sets the end date,
        // so with three DATE blocks the third overwrites the second. The other start and end date
        // blocks also overwrite whatever an earlier block set, so the order of blocks in the file
        // decides.
        int dates = 0;
        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.NAME)) {
                comp.setName(in.readString());
            } else if (in.isBlock(DCFile.Block.COMP_PLACE)) {
                comp.setPlace(in.readString());
            } else if (in.isBlock(DCFile.Block.COMP_REFEREE)) {
                comp.setReferee(in.readString());
            } else if (in.isBlock(DCFile.Block.COMP_OWNER)) {
                comp.setFileOwner(in.readString());
            } else if (in.isBlock(DCFile.Block.COMP_DATE)) {
                comp.setLegacyDate(in.readString());
            } else if (in.isBlock(DCFile.Block.DATE)) {
                if (dates++ == 0) {
                    comp.setStartDate(in.readDate());
                } else {
                    comp.setEndDate(in.readDate());
                }
            } else if (in.isBlock(DCFile.Block.COMP_STARTDATE2) || in.isBlock(DCFile.Block.X_STARTDATE)) {
                comp.setStartDate(in.readDate());
            } else if (in.isBlock(DCFile.Block.COMP_ENDDATE2) || in.isBlock(DCFile.Block.X_ENDDATE)) {
                comp.setEndDate(in.readDate());
            } else if (in.isBlock(DCFile.Block.COMP_RULESET)) {
                comp.setRuleset(in.readString());
            } else if (in.isBlock(DCFile.Block.COMP_HBOARD)) {
                DiveHeight hboard = DiveHeight.valueOf(in.readInt());
                // When valueOf yields null for the stored number, the competition keeps the high
                // board it already has.
                if (hboard != null) {
                    comp.setHighBoard(hboard);
                }
            } else if (in.isBlock(DCFile.Block.COMP_TS_RULESET)) {
                comp.setTsRuleset(in.readString());
            } else if (in.isBlock(DCFile.Block.COMP_WEB_ID)) {
                comp.setWebId(in.readString());
            } else if (in.isBlock(DCFile.Block.COMP_TIMEZONE)) {
                comp.setTimezone(in.readString());
            } else if (in.isBlock(DCFile.Block.UID)) {
                comp.setUid(in.readString());
            } else if (in.isBlock(DCFile.Block.TEAM)) {
                Team team = new Team();
                // The sequence value is set before loading, but moveSequence receives the pk the
                // team has after its loader ran. Any pk set while loading is therefore the value
                // the sequence moves to, and new teams continue after it.
                team.setPk(l.nextSequence("TEAM"));
                team.setCompPk(getPk());
                l.teamLoader.load(in.enterBlock(), team);
                l.em.persist(team);
                l.moveSequence("TEAM", team.getPk());
            } else if (in.isBlock(DCFile.Block.JUDGE)) {
                Judge judge = new Judge();
                judge.setPk(l.nextSequence("JUDGE"));
                judge.setCompPk(getPk());
                l.judgeLoader.load(in.enterBlock(), judge);
                l.em.persist(judge);
                l.moveSequence("JUDGE", judge.getPk());
            } else if (in.isBlock(DCFile.Block.PARTICIPANT)) {
                Participant ptcpn = new Participant();
                ptcpn.setPk(l.nextSequence("PARTICIPANT"));
                ptcpn.setCompPk(getPk());
                l.ptcpnLoader.load(in.enterBlock(), ptcpn);
                l.em.persist(ptcpn);
                l.moveSequence("PARTICIPANT", ptcpn.getPk());
            } else if (in.isBlock(DCFile.Block.EVENT) || in.isBlock(DCFile.Block.SYNCRO_EVENT)) {
                // The entered input keeps the block type, which loadEvent reads to tell a synchro
                // event from a normal one.
                loadEvent(in.enterBlock());
            } else if (in.isBlock(DCFile.Block.EVENTGROUP)) {
                EventGroup evgrp = new EventGroup();
                evgrp.setPk(l.nextSequence("EVENTGROUP"));
                evgrp.setCompPk(getPk());
                l.evgrpLoader.load(in.enterBlock(), evgrp);
                l.em.persist(evgrp);
                l.moveSequence("EVENTGROUP", evgrp.getPk());
            } else if (in.isBlock(DCFile.Block.SCHEDULE)) {
                Schedule sched = new Schedule();
                sched.setPk(l.nextSequence("SCHEDULE"));
                sched.setCompPk(getPk());
                l.schedLoader.load(in.enterBlock(), sched);
                l.em.persist(sched);
            } else if (in.isBlock(DCFile.Block.COMP_USERRULES)) {
                // Several user-rules blocks are joined into one buffer, and getUserRulesets
                // inflates them as a single stream.
                if (userRules == null) {
                    userRules = new ByteArrayOutputStream();
                }
                int len = in.getBlockLength();
                // Only getBlockLength bytes are written from the array that readBlock returns.
                userRules.write(in.readBlock(), 0, len);
            } else {
                // Block types not handled here are skipped, so files carrying extra blocks still
                // load.
                in.skipBlock();
            }
        }
        // Runs once after the last block, so it sees every participant the file contained.
        l.ptcpnLoader.fixLegacyNames();
        // The fields set in the loop reach storage only here, because comp was persisted while
        // still empty.
        l.em.update(comp);
    }

    /**
     * Loads one EVENT or SYNCRO_EVENT block. The caller passes the input returned by enterBlock,
     * since the syncro flag is read from that input's block type. It returns the persisted event
     * after the EVENT sequence has been moved to its pk.
     */
    public Event loadEvent(RaltavioFileInput in) throws IOException, InvalidFileException {
        Event event = new Event();
        event.setPk(l.nextSequence("EVENT"));
        event.setCompPk(getPk());
        event.setSyncro(in.isBlock(DCFile.Block.SYNCRO_EVENT));
        l.eventLoader.load(in, event);
        l.em.persist(event);
        l.moveSequence("EVENT", event.getPk());
        return event;
    }

    /**
     * Returns null when the file had no user-rules blocks. Otherwise it inflates the buffer with
     * InflaterInputStream and parses it as XML, and the parsed object must be a UserRulesets.
     * Parse errors and any other result type are raised as InvalidFileException. The buffer is
     * kept, so every call inflates and parses it again.
     */
    public UserRulesets getUserRulesets() throws IOException, InvalidFileException {
        if (userRules == null) {
            return null;
        }
        Object rv;
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(userRules.toByteArray()))) {
            rv = XMLParser.parse(in);
        } catch (SAXException ex) {
            throw new InvalidFileException("user rulesets: " + ex.getMessage());
        }
        if (!(rv instanceof UserRulesets)) {
            throw new InvalidFileException("user rulesets: unexpected content");
        }
        return (UserRulesets) rv;
    }
}
