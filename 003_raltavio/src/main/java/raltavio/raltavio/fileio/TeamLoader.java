package raltavio.raltavio.fileio;

import raltavio.raltavio.data.Team;

import java.io.IOException;

/**
 * Builds Team entities from file blocks and from legacy team names.
 */
public class TeamLoader {
    private final RaltavioFileLoader l;

    public TeamLoader(RaltavioFileLoader l) {
        this.l = l;
    }

    /** Load data from an open input file into the object.  team is
     *  assumed to have its PK assigned already if there is one - this
     *  routine will not assign its own. */
    public Team load(RaltavioFileInput in, Team team)
            throws IOException, InvalidFileException {
        while (in.startBlock()) {
            if (in.isBlock(DCFile.Block.DBDATA)) {
                team.setPk(l.loadPk(in.enterBlock()));
            } else if (in.isBlock(DCFile.Block.UID)) {
                team.setUid(in.readString());
            } else if (in.isBlock(DCFile.Block.NAME)) {
                team.setName(in.readString());
            } else if (in.isBlock(DCFile.Block.TEAM_SHORT_NAME)) {
                team.setShortName(in.readString());
            } else if (in.isBlock(DCFile.Block.TEAM_COMMENT)) {
                team.setComment(in.readString());
            } else if (in.isBlock(DCFile.Block.TEAM_OK_TO_COMPETE)) {
                // TeamWriter writes this block only for teams that are OK to compete.
                team.setOkToCompete(in.emptyBlock());
            } else if (in.isBlock(DCFile.Block.TEAM_NATIONALITY)) {
                team.setNationality(in.readString());
            } else if (in.isBlock(DCFile.Block.TEAM_PARENT)) {
                team.setParentTeamPk(in.readInt());
            } else {
                in.skipBlock();
            }
        }

        return team;
    }

    /** Find a team based on a legacy name, or make a new team if
     *  that team hasn't been loaded yet.  Assumes we are loading a
     *  file V4 or earlier. */
    public Team findTeamByLegacyName(String name) {
        // Case-insensitive match on the full name within the current competition, first hit wins;
        // name must not be null.
        for (Team t : l.teams.getTeams(l.compLoader.getPk())) {
            if (name.equalsIgnoreCase(t.getName()))
                return t;
        }

        // Not found.  Make a new team and write it now.
        Team t = new Team();
        // A new team takes the next PK from the TEAM sequence.
        t.setPk(l.nextSequence("TEAM"));
        t.setCompPk(l.compLoader.getPk());
        t.setOkToCompete(true); // default, for legacy files
        t.setName(name);
        l.em.persist(t);
        return t;
    }
}
