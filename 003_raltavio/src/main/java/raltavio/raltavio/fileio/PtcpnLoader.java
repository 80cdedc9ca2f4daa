package raltavio.raltavio.fileio;

import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.ParticipantMetadata;
import raltavio.raltavio.data.Team;

import java.io.IOException;
import java.util.List;

/**
 * Builds Participant entities and their metadata from file blocks and from legacy name strings.
 */
public class PtcpnLoader {
    private final RaltavioFileLoader l;

    /** True if a legacy name was read whose order of first and last
     *  name is uncertain, in which case fixLegacyNames() has to
     *  double-check them later */
    private boolean needCheckLegacyNames;

    PtcpnLoader(RaltavioFileLoader l) {
        this.l = l;
    }

    private boolean cmp(String a, String b) {
        if (a != null) {
            if (b != null)
                return a.equalsIgnoreCase(b);
            return false;
        } else {
            return (b == null);
        }
    }

    /** Find a participant based on a legacy name, or make a new
     *  participant if that participant hasn't been loaded yet.
     *  Assumes we are loading a file V4 or earlier. */
    public Participant findByLegacyName(String name, String teamName) {
        // A null name returns null. "Smith, John" gives last Smith, first John; "John Smith" gives
        // the same but sets needCheckLegacyNames; "Smith" gives last Smith and a null first name.
        int sp;
        String name2;       // rest of the name after the first word
        String lname;       // last name
        String fname;       // first name

        if (name == null)
            return null;

        name = name.trim();

        Team team;
        // A team name not seen before creates and persists a new team.
        if (teamName == null)
            team = null;
        else
            team = l.teamLoader.findTeamByLegacyName(teamName);

        sp = name.indexOf(' ');
        if (sp == -1)
            name2 = "";
        else {
            name2 = (name.substring(sp + 1)).trim();
            name = (name.substring(0, sp)).trim();
        }

        if (name2.isEmpty()) {
            // Only one word: assume it's the last name
            lname = name;
            fname = null; // may be empty string, null in DB
        } else if (name.endsWith(",")) {
            // Assume standard "last, first" format
            lname = name.substring(0, name.length() - 1);
            fname = name2;
        } else {
            // We don't know what to think.  Assume "first last";
            // fixLegacyNames() swaps the names later if that looks
            // wrong.
            needCheckLegacyNames = true;
            lname = name2;
            fname = name;
        }

        // Check existing participants. There may be two or more
        // participants with the same name but different teams, and
        // team may be null.
	List<Participant> ptcpns;
	if (team != null)
	    ptcpns = l.ptcpns.getParticipants(team);
	else
	    ptcpns = l.ptcpns.getParticipants(l.compLoader.getPk());
        // Participants may share a name across teams, so a match also needs team PK 0 when no team
        // is given, or the given team's PK.
        for (Participant ptcpn : ptcpns) {
            if (cmp(lname, ptcpn.getLastName()) &&
                    cmp(fname, ptcpn.getFirstName())) {
                if (team == null &&
                    ptcpn.getTeamPk() == 0) {
                    return ptcpn;
                }
                if (team != null &&
                    team.getPk().equals(ptcpn.getTeamPk())) {
                    return ptcpn;
                }
            }
        }

        // Not found.  Make a new participant and write it now.
        Participant ptcpn = new Participant();
        ptcpn.setPk(l.nextSequence("PARTICIPANT"));
        ptcpn.setCompPk(l.compLoader.getPk());
        if (team != null)
            ptcpn.setTeamPk(team.getPk());
        else
            ptcpn.setTeamPk(0);
        // A legacy name carries only one team, so the second team is 0.
        ptcpn.setTeam2Pk(0);
        ptcpn.setLastName(lname);
        ptcpn.setFirstName(fname);
        ptcpn.setOkToCompete(true); // for legacy files
        l.em.persist(ptcpn);
        return ptcpn;
    }

    /**
     * Runs only if some name was read as "first last". The choice is made from the whole
     * competition, and a swap hits every participant with both names set, including ones read as
     * "last, first".
     */
    public void fixLegacyNames() {
        if (! needCheckLegacyNames)
            return;

        int givenNameLongerCount = 0;
        List<Participant> ptcpns = l.ptcpns.getParticipants(l.compLoader.getPk());
        if (ptcpns.size() == 0)
            return; // avoid divide by 0

        for (Participant ptcpn : ptcpns) {
            String lname = ptcpn.getLastName();
            String fname = ptcpn.getFirstName();
            if (lname == null || fname == null)
                continue;
            if (fname.length() > lname.length())
                givenNameLongerCount ++;
        }

        // If more than a third of the participants have first names
        // longer than their last names, then swap the names.
        int ratio;
        // Integer percent, with participants missing a name still in the denominator. 4 of 10
        // gives 40 and swaps; 1 of 3 gives 33 and does not.
        ratio = (givenNameLongerCount * 100) / ptcpns.size();
        if (ratio > 33) {
            for (Participant ptcpn : ptcpns) {
                String lname = ptcpn.getLastName();
                String fname = ptcpn.getFirstName();
                if (lname == null || fname == null)
                    continue;
                ptcpn.setLastName(fname);
                ptcpn.setFirstName(lname);
                l.em.store(ptcpn);
            }
        }
    }

    /**
     * Each PTCPN_METADATA block becomes one name/value record tied to the participant PK.
     */
    private void loadMetadata(RaltavioFileInput in, Participant ptcpn)
            throws IOException, InvalidFileException {

        ParticipantMetadata md = new ParticipantMetadata();
        md.setPk(l.nextSequence("PARTICIPANT_MD"));
        md.setPtcpnPk(ptcpn.getPk());

        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.PTCPN_METADATA_NAME)) {
                md.setName(in.readString());
            } else if (in.isBlock(DCFile.Block.PTCPN_METADATA_VALUE)) {
                md.setValue(in.readString());
            } else {
                in.skipBlock();
            }
        }

        l.em.persist(md);
    }

    /** Load data from an open input file into the object.  ptcpn is
     *  assumed to have its PK assigned already if there is one - this
     *  routine will not assign its own. */
    public Participant load(RaltavioFileInput in, Participant ptcpn)
            throws IOException, InvalidFileException {
        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.DBDATA)) {
                ptcpn.setPk(l.loadPk(in.enterBlock()));
            } else if (in.isBlock(DCFile.Block.UID)) {
                ptcpn.setUid(in.readString());
            } else if (in.isBlock(DCFile.Block.PTCPN_LAST_NAME)) {
                ptcpn.setLastName(in.readString());
            } else if (in.isBlock(DCFile.Block.PTCPN_FIRST_NAME)) {
                ptcpn.setFirstName(in.readString());
            } else if (in.isBlock(DCFile.Block.PTCPN_TEAM) ||
                       in.isBlock(DCFile.Block.PTCPN_TEAM2)) {
                int pk;
                // V4 files hold the team as a name, with an empty name meaning no team; later
                // versions hold the team PK.
                if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_4)) {
                    /* Legacy files store the team by name; an empty
                     * name means no team. */
                    String team = in.readString();

                    if (team.length() > 0)
                        pk = l.teamLoader.findTeamByLegacyName(team). getPk();
                    else
                        pk = 0;
                } else {
                    pk = in.readInt();
                }
                // One branch serves both team blocks; the block type picks which field gets the
                // PK.
                if (in.isBlock(DCFile.Block.PTCPN_TEAM))
                    ptcpn.setTeamPk(pk);
                else
                    ptcpn.setTeam2Pk(pk);
            } else if (in.isBlock(DCFile.Block.PTCPN_COMMENT)) {
                ptcpn.setComment(in.readString());
            } else if (in.isBlock(DCFile.Block.PTCPN_GENDER)) {
                String g = in.readString();
                // Any value other than "M" or "F" leaves the gender as it was.
                if ("M".equals(g))
                    ptcpn.setGender(raltavio.competition.Participant.Gender.MALE);
                else if ("F".equals(g))
                    ptcpn.setGender(raltavio.competition.Participant.Gender.FEMALE);
            } else if (in.isBlock(DCFile.Block.PTCPN_LICENSE)) {
                ptcpn.setLicense(in.readString());
            } else if (in.isBlock(DCFile.Block.PTCPN_BIRTH_YEAR)) {
                ptcpn.setYearOfBirth(in.readInt());
            } else if (in.isBlock(DCFile.Block.PTCPN_BIRTH_MONTH)) {
                ptcpn.setBirthMonth(in.readInt());
            } else if (in.isBlock(DCFile.Block.PTCPN_OK_TO_COMPETE)) {
                ptcpn.setOkToCompete(in.emptyBlock());
            } else if (in.isBlock(DCFile.Block.PTCPN_METADATA)) {
                // Metadata needs the participant PK, so DBDATA has to come before any
                // PTCPN_METADATA block.
                if (ptcpn.getPk() == null)
                    throw new InvalidFileException("ptcpn pk not loaded yet");
                loadMetadata(in.enterBlock(), ptcpn);
            } else {
                in.skipBlock();
            }
        }

        // Missing team blocks mean no team, stored as 0 to match the check in findByLegacyName.
        if (ptcpn.getTeamPk() == null)
            ptcpn.setTeamPk(0);
        if (ptcpn.getTeam2Pk() == null)
            ptcpn.setTeam2Pk(0);

        return ptcpn;
    }
}
