package raltavio.raltavio.fileio;

import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.JudgeUnavail;
import raltavio.raltavio.data.Team;

import java.io.IOException;
import java.util.List;

/**
 * Builds Judge entities from file blocks and from legacy name strings, and persists them through
 * the shared loader's entity manager.
 */
public class JudgeLoader {
    private final RaltavioFileLoader l;

    JudgeLoader(RaltavioFileLoader l) {
        this.l = l;
    }

    /**
     * Case-insensitive equality in which null equals only null, so a judge with no first name
     * matches only a parsed name that has none.
     */
    private boolean cmp(String a, String b) {
        if (a != null) {
            if (b != null)
                return a.equalsIgnoreCase(b);
            return false;
        } else {
            return (b == null);
        }
    }

    /** Find a judge based on a legacy name (V4 and earlier), or make a
     *  new judge if that judge hasn't been loaded yet.  A team name
     *  may follow the name after a comma. */
    public Judge findByLegacyName(String name) {
        // name must not be null. "Smith, John, Tigers" gives last Smith, first John, team Tigers;
        // "John Smith" gives last Smith, first John; one word is a last name with a null first
        // name. A team is only read when there are two or more words.
        int sp;
        String lname;       // last name
        String fname;       // first name
        String tname;       // team name

        name = name.trim();

        sp = name.indexOf(' ');
        if (sp == -1)
            fname = "";
        else {
            fname = (name.substring(sp + 1)).trim();
            name = name.substring(0, sp);
        }

        Team team = null;
        if (fname.isEmpty()) {
            lname = name;
            fname = null; // may be empty string, null in DB
        } else {
            sp = fname.indexOf(',');
            if (sp != -1) {
                tname = (fname.substring(sp + 1)).trim();
                // A team name not seen before creates and persists a new team.
                if (! tname.isEmpty())
                    team = l.teamLoader.findTeamByLegacyName(tname);
                fname = fname.substring(0, sp);
            }
            if (name.endsWith(",")) {
                lname = name.substring(0, name.length() - 1);
            } else {
                lname = fname;
                fname = name;
            }
        }

        // Check existing judges
	List<Judge> judges;
	if (team != null)
	    judges = l.judges.getJudges(team);
	else
	    judges = l.judges.getJudges(l.compLoader.getPk());
        // A name match alone is not enough: with no team it must be a competition judge (team PK
        // 0), with a team it must belong to that team.
        for (Judge judge : judges) {
            if (cmp(lname, judge.getLastName()) &&
                    cmp(fname, judge.getFirstName())) {

                if (team == null &&
                        judge.getTeamPk() == 0) {
                    // competition judge
                    return judge;
                }

                if (team != null &&
                        team.getPk().equals(judge.getTeamPk())) {
                    return judge;
                }
            }
        }

        // Not found.  Make a new judge and write it now
        Judge judge = new Judge();
        judge.setPk(l.nextSequence("JUDGE"));
        judge.setCompPk(l.compLoader.getPk());
        if (team != null)
            judge.setTeamPk(team.getPk());
        else
            judge.setTeamPk(0);
        judge.setLastName(lname);
        judge.setFirstName(fname);
        l.em.persist(judge);
        return judge;
    }

    /**
     * Each JUDGE_UNAVAIL block becomes one record; fields whose blocks are absent stay unset.
     */
    private void loadUnavail(RaltavioFileInput in, int judgePk)
            throws IOException, InvalidFileException {

        JudgeUnavail una = new JudgeUnavail();
        una.setPk(l.nextSequence("JUDGE_UNAVAIL"));
        una.setJudgePk(judgePk);

        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.JUDGE_UNAVAIL_EVENT)) {
                una.setEventPk(in.readInt());
            } else if (in.isBlock(DCFile.Block.JUDGE_UNAVAIL_START)) {
                una.setStart(in.readDate());
            } else if (in.isBlock(DCFile.Block.JUDGE_UNAVAIL_END)) {
                una.setEnd(in.readDate());
            } else {
                in.skipBlock();
            }
        }

        l.em.persist(una);
    }

    /** Load data from an open input file into the object.  judge is
     *  assumed to have its PK assigned already if there is one - this
     *  routine will not assign its own. */
    public Judge load(RaltavioFileInput in, Judge judge)
            throws IOException, InvalidFileException {
        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.DBDATA)) {
                judge.setPk(l.loadPk(in.enterBlock()));
            } else if (in.isBlock(DCFile.Block.UID)) {
                judge.setUid(in.readString());
            } else if (in.isBlock(DCFile.Block.JUDGE_LAST_NAME)) {
                judge.setLastName(in.readString());
            } else if (in.isBlock(DCFile.Block.JUDGE_FIRST_NAME)) {
                judge.setFirstName(in.readString());
            } else if (in.isBlock(DCFile.Block.JUDGE_TEAM)) {
                judge.setTeamPk(in.readInt());
            } else if (in.isBlock(DCFile.Block.JUDGE_UNAVAIL)) {
                // The record takes the judge PK read so far, so DBDATA has to come before any
                // JUDGE_UNAVAIL block.
                loadUnavail(in.enterBlock(), judge.getPk());
            } else {
                in.skipBlock();
            }
        }

        // Team-less judges are stored with team PK 0, which findByLegacyName compares against.
        if (judge.getTeamPk() == null)
            judge.setTeamPk(0);

        return judge;
    }
}
