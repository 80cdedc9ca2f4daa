/*
 * Reads one diver record from the block stream of a raltavio file into a Diver and persists the
 * related objects it meets through the shared loader's entity manager. The load method walks the
 * diver's sub-blocks in file order. It hands nested dive lists and single dives to the dive loader
 * and properties to loadProperty. After the loop it fills gaps: participants are resolved by
 * legacy name for RALTAVIO_3 files, a default dive list is made, and each dive number the file did
 * not supply gets a dive from l.dives.newDive. Primary keys come from the loader's sequences or
 * from a DBDATA block.
 */
package raltavio.raltavio.fileio;

import raltavio.raltavio.Property;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.DiverProperty;
import raltavio.raltavio.data.Participant;

import java.io.IOException;

public class DiverLoader {
	/**
	 * Shared file loader that gives access to the entity manager, key sequences and the other
	 * entity loaders.
	 */
	private final RaltavioFileLoader l;

	DiverLoader(RaltavioFileLoader l) { this.l = l; }
		
	/**
	 * Splits a combined synchronised pair name at its last '/', ',' or '&' and looks up each half
	 * by legacy name. A separator in the first two characters stops the scan with no split, so
	 * "Anna/Ben" gives "Anna" and "Ben", while "A/Ben" stays whole with an empty second name. The
	 * halves are not trimmed.
	 */
	private void loadOldSyncroPtcpns(Diver diver, String name, String teamName) {
		if (name == null) {
			return;
		}
		int sepIndex = -1;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '/' || c == ',' || c == '&') {
				if (i < 2) {
					break;
				}
				sepIndex = i;
			}
		}
		String name1, name2;
		if (sepIndex != -1) {
			name1 = name.substring(0, sepIndex);
			name2 = name.substring(sepIndex + 1);
		} else {
			name1 = name;
			name2 = "";
		}

		String teamName1, teamName2;
		// The team name is split only at a '/' after its first character, and both halves are
		// trimmed. Without such a '/', both participants are looked up with the same team, which
		// may be null.
		int teamSep = teamName != null ? teamName.indexOf('/') : -1;
		if (teamSep > 0) {
			teamName1 = teamName.substring(0, teamSep).trim();
			teamName2 = teamName.substring(teamSep + 1).trim();
		} else {
			teamName1 = teamName2 = teamName;
		}

		// A participant that is not found leaves the key as the diver already holds it, which is 0
		// after load resets it.
		Participant ptcpn1 = l.ptcpnLoader.findByLegacyName(name1, teamName1);
		if (ptcpn1 != null) {
			diver.setPtcpn1Pk(ptcpn1.getPk());
		}
		Participant ptcpn2 = l.ptcpnLoader.findByLegacyName(name2, teamName2);
		if (ptcpn2 != null) {
			diver.setPtcpn2Pk(ptcpn2.getPk());
		}
	}
	
	/**
	 * Builds one DiverProperty from the nested block, with a new sequence key and the owning
	 * diver's key, and persists it once the block ends. PROP_DATA is read as a string or an int
	 * according to the type read so far, so PROP_TYPE has to come before PROP_DATA in the file.
	 */
	private void loadProperty(RaltavioFileInput in, Diver diver) throws IOException, InvalidFileException {
		DiverProperty dp = new DiverProperty();
		dp.setPk(l.nextSequence("DIVER_PROP"));
		dp.setDiverPk(diver.getPk());
		while (in.startBlock()) {
			if (in.isBlock(DCFile.Block.PROP_ID)) {
				dp.setId(in.readInt());
			} else if (in.isBlock(DCFile.Block.PROP_TYPE)) {
				dp.setType(in.readInt());
			} else if (in.isBlock(DCFile.Block.PROP_DATA)) {
				switch (Property.Type.valueOf(dp.getType())) {
				case STRING:
					dp.setSval(in.readString());
					break;
				default:
					dp.setIval(in.readInt());
					break;
				}
			} else {
				in.skipBlock();
				continue;
			}
		}
		l.em.persist(dp);
	}

	public Diver load(RaltavioFileInput in, Diver diver, boolean syncro, int maxDives) throws IOException, InvalidFileException {
		// Files whose format version orders before RALTAVIO_6 get a fresh diver key here; a DBDATA
		// block later in the stream overrides it.
		if (DCFile.Version.RALTAVIO_6.compareTo(in.getFileFormatVersion()) > 0) {
			diver.setPk(l.nextSequence("DIVER"));
		}
		// Cleared so that the only participant keys left on the diver are those found in the file
		// or resolved by name afterwards.
		diver.setPtcpn1Pk(0);
		diver.setPtcpn2Pk(0);

		// Marks which dive numbers, 0 to maxDives - 1, a DIVER_DIVEn block has supplied, so
		// duplicates are rejected and the rest are filled afterwards.
		boolean[] loadedDives = new boolean[maxDives];
		DiveList defaultDiveList = null;
		String diverName = null;
		String diverTeam = null;

		// Running total handed to each dive as the score before it. It starts at the start points,
		// so DIVER_START_POINTS must precede the dive blocks to count. For example, start points
		// 12 go to the first dive, and if that dive totals 57, the next dive gets 57.
		int curTotal = 0;

		while (in.startBlock()) {
			if (in.isBlock(DCFile.Block.DBDATA)) {
				diver.setPk(l.loadPk(in.enterBlock()));
			} else if (in.isBlock(DCFile.Block.NAME)) {
				diverName = in.readString();
			} else if (in.isBlock(DCFile.Block.DIVER_TEAM)) {
				diverTeam = in.readString();
			} else if (in.isBlock(DCFile.Block.DIVER_PARTICIPANT)) {
				diver.setPtcpn1Pk(in.readInt());
			} else if (in.isBlock(DCFile.Block.DIVER_PARTICIPANT2)) {
				diver.setPtcpn2Pk(in.readInt());
			} else if (in.isBlock(DCFile.Block.DIVER_PARTICIPANT3)) {
				diver.setPtcpn3Pk(in.readInt());
			} else if (in.isBlock(DCFile.Block.DIVER_PARTICIPANT4)) {
				diver.setPtcpn4Pk(in.readInt());
			} else if (in.isBlock(DCFile.Block.DIVER_RESULT)) {
				diver.setResult(in.readInt());
			} else if (in.isBlock(DCFile.Block.DIVER_START_POINTS)) {
				diver.setStartPoints(in.readInt());
				curTotal = diver.getStartPoints();
			} else if (in.isBlock(DCFile.Block.DIVER_RANK)) {
				diver.setRank(in.readInt());
				// In RALTAVIO_3 files a stored rank of 9999 is read as rank 0.
				if (diver.getRank() == 9999 && in.isFileFormatVersion(DCFile.Version.RALTAVIO_3)) {
					diver.setRank(0);
				}
			} else if (in.isBlock(DCFile.Block.DIVER_POSITION)) {
				diver.setPosition(in.readInt());
			} else if (in.isBlock(DCFile.Block.DIVER_FLAGS)) {
				diver.setFlags(in.readInt());
			} else if (in.isBlock(DCFile.Block.DIVER_DIVELIST)) {
				// The dive list is tied to the diver's key, so a DBDATA block or a pre-assigned
				// key must come before this block.
				if (diver.getPk() == 0) {
					throw new InvalidFileException("no diver PK");
				}
				DiveList dl = new DiveList();
				dl.setPk(l.nextSequence("DIVELIST"));
				dl.setDiverPk(diver.getPk());
				l.diveLoader.load(in.enterBlock(), dl, syncro, maxDives);
				l.em.persist(dl);
			} else if (in.isBlock(DCFile.Block.DIVER_DIVE1) ||
					in.isBlock(DCFile.Block.DIVER_DIVE2) ||
					in.isBlock(DCFile.Block.DIVER_DIVE3) ||
					in.isBlock(DCFile.Block.DIVER_DIVE4) ||
					in.isBlock(DCFile.Block.DIVER_DIVE5) ||
					in.isBlock(DCFile.Block.DIVER_DIVE6) ||
					in.isBlock(DCFile.Block.DIVER_DIVE7) ||
					in.isBlock(DCFile.Block.DIVER_DIVE8) ||
					in.isBlock(DCFile.Block.DIVER_DIVE9) ||
					in.isBlock(DCFile.Block.DIVER_DIVE10) ||
					in.isBlock(DCFile.Block.DIVER_DIVE11)) {
				// Created on the first single-dive block and persisted at once, so every dive
				// loaded after it can reference its key.
				if (defaultDiveList == null) {
					defaultDiveList = new DiveList();
					defaultDiveList.setPk(l.nextSequence("DIVELIST"));
					defaultDiveList.setDiverPk(diver.getPk());
					defaultDiveList.setType(0);
					l.em.persist(defaultDiveList);
				}
				Dive dive = l.diveLoader.loadDive(in, in.getBlock(), defaultDiveList.getPk(), syncro, maxDives, curTotal);
				// The dive number indexes loadedDives, so it must lie below maxDives; a second
				// block for the same number rejects the file.
				if (loadedDives[dive.getNumber()]) {
					throw new InvalidFileException(dive.getNumber() + ": same dive twice");
				}
				loadedDives[dive.getNumber()] = true;
				curTotal = dive.getTotal();
			} else if (in.isBlock(DCFile.Block.DIVER_PROPERTY)) {
				loadProperty(in.enterBlock(), diver);
			} else {
				in.skipBlock();
			}
		}

		// Participants are resolved after the loop because the name and team blocks may arrive in
		// any order.
		if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_3)) {
			if (syncro) {
				loadOldSyncroPtcpns(diver, diverName, diverTeam);
			} else {
				Participant p = l.ptcpnLoader.findByLegacyName(diverName, diverTeam);
				if (p != null) {
					diver.setPtcpn1Pk(p.getPk());
				}
			}
		}
		// A diver with no single-dive blocks still gets an empty default list.
		if (defaultDiveList == null) {
			defaultDiveList = new DiveList();
			defaultDiveList.setPk(l.nextSequence("DIVELIST"));
			defaultDiveList.setDiverPk(diver.getPk());
			defaultDiveList.setType(0);
			l.em.persist(defaultDiveList);
		}
		// Each dive number the file left out gets a dive created by newDive in the default list.
		for (int n = 0; n < maxDives; n++) {
			if (!loadedDives[n]) {
				l.dives.newDive(defaultDiveList, n, syncro);
			}
		}
		diver.setDlPk(defaultDiveList.getPk());

		// Disqualified, aborted or outsider divers end with rank 0, whatever rank the file held.
		if (diver.isDisqualified() || diver.isAborted() || diver.isOutsider()) {
			diver.setRank(0);
		}
		return diver;
	}
}
