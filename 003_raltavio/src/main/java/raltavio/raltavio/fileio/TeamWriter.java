/*
 * Serializes a team as one entity block keyed by its PK, writing each field as a tagged sub-block
 * and closing with endBlock so a reader can walk the nested blocks.
 */
package raltavio.raltavio.fileio;

import raltavio.raltavio.data.Team;

import java.io.IOException;

public class TeamWriter {
    public void save(Team team, RaltavioFileOutput out) throws IOException {
        out.startEntity(DCFile.Block.TEAM, team.getPk());

        out.writeString(DCFile.Block.NAME, team.getName());
        out.writeString(DCFile.Block.TEAM_SHORT_NAME, team.getShortName());
        out.writeString(DCFile.Block.TEAM_COMMENT, team.getComment());
        // Ok-to-compete carries no value of its own; it is written as a bare block only when true.
        if (team.getOkToCompete())
            out.writeBlock(DCFile.Block.TEAM_OK_TO_COMPETE);
        out.writeString(DCFile.Block.TEAM_NATIONALITY, team.getNationality());
        out.writeInteger(DCFile.Block.TEAM_PARENT, team.getParentTeamPk());
        out.writeString(DCFile.Block.UID, team.getUid());

        out.endBlock();
    }
}
