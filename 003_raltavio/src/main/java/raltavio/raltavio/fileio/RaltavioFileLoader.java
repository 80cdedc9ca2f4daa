/*
 * Reads a competition file into the entity store. load walks the top-level blocks, passes the
 * single COMPETITION container to compLoader and skips all others. Each section loader is built
 * with this object, through which it reaches the shared entity manager, the four managers, the
 * sequence helpers and the other loaders. The loaded competition is then taken from compLoader.
 */
package raltavio.raltavio.fileio;

import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.DiveManager;
import raltavio.raltavio.data.JudgeManager;
import raltavio.raltavio.data.ParticipantManager;
import raltavio.raltavio.data.TeamManager;
import raltavio.raltavio.userrules.UserRulesets;
import raltavio.platform.persistence.EntityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Load a Raltavio file.
 */
public class RaltavioFileLoader {

    final EntityManager em;

    public final CompLoader compLoader;
    public final EventGroupLoader evgrpLoader;
    public final EventLoader eventLoader;
    public final DiveLoader diveLoader;
    public final TeamLoader teamLoader;
    public final JudgeLoader judgeLoader;
    public final PtcpnLoader ptcpnLoader;
    public final DiverLoader diverLoader;
    public final ScheduleLoader schedLoader;

    public final DiveManager dives;
    public final JudgeManager judges;
    public final ParticipantManager ptcpns;
    public final TeamManager teams;

    public RaltavioFileLoader(EntityManager em) {
	this.em = em;
	this.compLoader = new CompLoader(this);
	this.evgrpLoader = new EventGroupLoader(this);
	this.eventLoader = new EventLoader(this);
	this.diveLoader = new DiveLoader(this);
	this.teamLoader = new TeamLoader(this);
	this.judgeLoader = new JudgeLoader(this);
	this.ptcpnLoader = new PtcpnLoader(this);
	this.diverLoader = new DiverLoader(this);
	this.schedLoader = new ScheduleLoader(this);
	this.dives = new DiveManager(em);
	this.judges = new JudgeManager(em);
	this.ptcpns = new ParticipantManager(em);
	this.teams = new TeamManager(em);
    }

    public int nextSequence(String sequenceName) {
	return em.nextSequence(sequenceName);
    }

    /**
     * Reads the current container up to its END block, keeping the last DB_ID int if more than one
     * appears and skipping every other block; a container with none is refused.
     */
    public Integer loadPk(RaltavioFileInput in) throws IOException, InvalidFileException {
	Integer pk = null;
	while(in.startBlock()) {
	    if(in.isBlock(DCFile.Block.DB_ID)) {
		pk = in.readInt();
	    }
	    else {
		in.skipBlock();
	    }
	}
	if(pk == null) {
	    throw new InvalidFileException("no pk in db data");
	}
	return pk;
    }

    /**
     * nextSequence draws a value, so this raises the sequence past a loaded value but never lowers
     * it: current 5 and value 9 sets it to 10, while current 12 leaves it unchanged.
     */
    public void moveSequence(String seq, int value) {
	int curv = em.nextSequence(seq);
	if(curv < value) {
	    em.setSequence(seq, value + 1);
	}
    }

    public Competition load(InputStream fileIn) throws IOException, InvalidFileException {
	RaltavioFileInput in = new RaltavioFileInput(fileIn);
	while(true) {
	    int block = in.nextBlockOrEnd();
	    if(block == -1) {
		break;
	    }
	    else if(DCFile.Block.COMPETITION.isBlock(block)) {
		// A second COMPETITION block is refused rather than replacing the first.
		if(compLoader.getCompetition() != null) {
		    throw new InvalidFileException("more than one competition");
		}
		compLoader.load(in.enterBlock());
	    }
	    else {
		in.skipBlock();
	    }
	}

	if(compLoader.getCompetition() == null) {
	    throw new InvalidFileException("no competition");
	}
	return compLoader.getCompetition();
    }

    public Competition load(File file) throws IOException, InvalidFileException {
	FileInputStream fileIn = new FileInputStream(file);
	// The stream is closed whether load returns or throws.
	try {
	    return load(fileIn);
	}
	finally {
	    fileIn.close();
	}
    }

    public UserRulesets getUserRulesets() throws IOException, InvalidFileException {
	return compLoader.getUserRulesets();
    }
}
