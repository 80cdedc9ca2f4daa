/*
 * Reads the dives of a dive list from a block-structured file and turns them into persisted Dive
 * objects, plus a SyncroDive for synchronized lists. The dive-list load walks the list's blocks
 * and hands each per-dive block to loadDive. loadDive numbers the dive, creates it, runs the
 * single or synchronized load and persists the result through the loader's entity manager. Those
 * loads decode the nested blocks: the description comes in three older byte layouts or one newer
 * one, and awards may come with it. Description fields are copied into the entities only after
 * every block is read, so a later description block overrides an earlier one.
 */
package raltavio.raltavio.fileio;

import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.SyncroDive;
import raltavio.raltavio.fileio.DCFile.Block;

import java.io.IOException;

public class DiveLoader {
	/**
	 * Supplies the sequence numbers for new dives, the entity manager used to persist them and the
	 * dives helper that fills unloaded dive numbers.
	 */
	private final RaltavioFileLoader loader;

	public DiveLoader(RaltavioFileLoader loader) {
		this.loader = loader;
	}

	/**
	 * Bit masks for the flag byte of the older layouts; decodeNewDive tests only DIVEF_DONE,
	 * because that layout stores armstand and flying in their own bytes.
	 */
	private static final int DIVEF_DONE = 2;
	private static final int DIVEF_TWISTS = 16;
	private static final int DIVEF_ARMSTAND = 32;
	private static final int DIVEF_FLY = 64;
	private static final int DIVEF_121B = 128;

	// ============================ dive file data ============================/

	/**
	 * Helper class for a single dive data read from a file.
	 * 
	 */
	private static final class DiveFileData {
		/**
		 * Dive description read from file (type, direction, position,
		 * somersaults and twists, armstand and flying)
		 */
		final DiveDescr dive = new DiveDescr();

		/**
		 * Degree of difficulty.
		 */
		int dd;
		/**
		 * Was the dive done?
		 */
		boolean done;

		/**
		 * Maximal award.
		 */
		int maxAward;

		/**
		 * Penalty.
		 */
		int penalty;
	}

	/**
	 * Decode dive data of the oldest file format.
	 * 
	 * @param buf
	 *            buffer with dive data
	 * @param offset
	 *            offset of dive data in buffer
	 * @param bufSize
	 *            size of dive data in the buffer
	 * @param trg
	 *            import data will be stored here
	 * @return trg
	 */
	private DiveFileData decodeOlderDive(byte[] buf, int offset, int bufSize,
			DiveFileData trg) {

		// The byte layout is the same as decodeOldDive, so only the dd needs adjusting afterwards.
		trg = decodeOldDive(buf, offset, bufSize, trg);

		// adjust dd: the low digit is stored one lower in this format
		trg.dd = (trg.dd & 0xf0) | ((trg.dd & 0xf) + 1);
		return trg;
	}

	/**
	 * Older layout: byte 0 flags, byte 1 direction in the low nibble and position in the high
	 * nibble, then somersaults, twists, height and dd. The 8-byte form adds the maximal award and
	 * the penalty; the 6-byte form gets the defaults 20 and 0.
	 */
	private DiveFileData decodeOldDive(byte[] buf, int offset, int bufSize,
			DiveFileData trg) {
		// The flag byte is not masked, so it is sign-extended, but the bit tests below still see
		// bits 1 to 7 unchanged, including the 128 mask.
		int flags = buf[offset];
		int dirAndPos = buf[offset + 1] & 0xff;
		trg.done = (flags & DIVEF_DONE) != 0;
		trg.dive.armstand = (flags & DIVEF_ARMSTAND) != 0;
		trg.dive.flying = (flags & DIVEF_FLY) != 0;
		// Type is chosen in order: the 121B flag forces 1, a whole byte of 255 gives 255, a
		// direction nibble of 15 gives 1, otherwise 0. For example 0x2F gives type 1, direction
		// 15, position 2.
		if ((flags & DIVEF_121B) != 0)
			trg.dive.type = 1;
		else if (dirAndPos == 255)
			trg.dive.type = 255;
		else if ((dirAndPos & 0xf) == 15)
			trg.dive.type = 1;
		else
			trg.dive.type = 0;
		trg.dive.direction = dirAndPos & 0xf;
		// An armstand dive read with direction 0 is stored with direction 1.
		if (trg.dive.direction == 0 && trg.dive.armstand) {
			trg.dive.direction = 1;
		}
		trg.dive.position = dirAndPos >> 4;
		trg.dive.somersaults = buf[offset + 2] & 0xff;
		trg.dive.twists = buf[offset + 3] & 0xff;
		trg.dive.height = DiveHeight.valueOf(buf[offset + 4] & 0xff);
		trg.dd = buf[offset + 5] & 0xff;
		// The dd holds one decimal digit per nibble, and any nibble above 9 turns the whole value
		// into 0xff, which the syncro load treats as no dd. For example, 0x3A becomes 0xff.
		if (trg.dd != 0xff
				&& ((trg.dd & 0xf) > 9 || (trg.dd >> 4) > 9)) {
			trg.dd = 0xff;
		}
		// Callers pass only 6 or 8 here.
		if (bufSize == 8) {
			trg.maxAward = buf[offset + 6] & 0xff;
			trg.penalty = buf[offset + 7] & 0xff;
		} else {
			trg.maxAward = 20;
			trg.penalty = 0;
		}
		return trg;
	}

	/**
	 * Newer 12-byte layout with one field per byte; 0xff in the maximal-award or penalty byte
	 * stands for the defaults 20 and 0.
	 */
	private DiveFileData decodeNewDive(byte[] buf, int offset, DiveFileData trg) {
		trg.done = (buf[offset] & DIVEF_DONE) != 0;
		trg.dive.type = buf[offset + 1] & 0xff;
		trg.dive.direction = buf[offset + 2] & 0xff;
		trg.dive.position = buf[offset + 3] & 0xff;
		trg.dive.somersaults = buf[offset + 4] & 0xff;
		trg.dive.twists = buf[offset + 5] & 0xff;
		trg.dive.armstand = buf[offset + 6] != 0;
		trg.dive.flying = buf[offset + 7] != 0;
		trg.dive.height = DiveHeight.valueOf(buf[offset + 8] & 0xff);
		trg.dd = buf[offset + 9] & 0xff;
		if (trg.dd != 0xff
				&& ((trg.dd & 0xf) > 9 || (trg.dd >> 4) > 9)) {
			trg.dd = 0xff;
		}
		trg.maxAward = buf[offset + 10] & 0xff;
		trg.penalty = buf[offset + 11] & 0xff;
		if (trg.maxAward == 0xff)
			trg.maxAward = 20;
		if (trg.penalty == 0xff)
			trg.penalty = 0;

		// direction 15 with a normal type means type 1
		if (trg.dive.type == 0
				&& trg.dive.direction == 15)
			trg.dive.type = 1;
		return trg;
	}

	/**
	 * Decode award read from the file.
	 * 
	 * @throws InvalidFileException
	 * 
	 */
	private void decodeResults(byte[] buf, int offset, Dive trg)
			throws InvalidFileException {
		// Results layout: seven award bytes, a 2-byte sum at +7, a 4-byte result at +9 and a
		// 4-byte total at +13, 17 bytes in all. Each award must be 0 to 20 or 0xff for none, so a
		// byte of 21 throws.
		for (int i = 0; i < 7; i++) {
			int award = buf[offset + i] & 0xff;
			if (award != 0xff && (award < 0 || award > 20)) {
				throw new InvalidFileException("invalid award: " + award);
			}
			switch (i) {
			case 0:
				trg.setAwJudge1(award);
				break;
			case 1:
				trg.setAwJudge2(award);
				break;
			case 2:
				trg.setAwJudge3(award);
				break;
			case 3:
				trg.setAwJudge4(award);
				break;
			case 4:
				trg.setAwJudge5(award);
				break;
			case 5:
				trg.setAwJudge6(award);
				break;
			case 6:
				trg.setAwJudge7(award);
				break;
			}
		}
		trg.setSum(RaltavioFileInput.readShort(buf, offset + 7));
		trg.setResult(RaltavioFileInput.readInt(buf, offset + 7 + 2));
		trg.setTotal(RaltavioFileInput.readInt(buf, offset + 7 + 6));
	}

	/**
	 * Decode syncro award read from the file.
	 * 
	 * @throws InvalidFileException
	 * 
	 */
	private void decodeSyncroResults(byte[] buf, int offset, Dive trg,
			int njudges) throws InvalidFileException {
		// Syncro results layout: nine award bytes, sum at +9, result at +11, total at +15; with 11
		// judges two more award bytes follow at +19 and +20, after the total.
		for (int i = 0; i < 9; i++) {
			int award = buf[offset + i] & 0xff;
			if (award != 0xff && (award < 0 || award > 20)) {
				throw new InvalidFileException("invalid award: " + award);
			}
			switch (i) {
			case 0:
				trg.setAwJudge1(award);
				break;
			case 1:
				trg.setAwJudge2(award);
				break;
			case 2:
				trg.setAwJudge3(award);
				break;
			case 3:
				trg.setAwJudge4(award);
				break;
			case 4:
				trg.setAwJudge5(award);
				break;
			case 5:
				trg.setAwJudge6(award);
				break;
			case 6:
				trg.setAwJudge7(award);
				break;
			case 7:
				trg.setAwJudge8(award);
				break;
			case 8:
				trg.setAwJudge9(award);
				break;
			}
		}
		trg.setSum(RaltavioFileInput.readShort(buf, offset + 9));
		trg.setResult(RaltavioFileInput.readInt(buf, offset + 9 + 2));
		trg.setTotal(RaltavioFileInput.readInt(buf, offset + 9 + 6));
		// Only 11 adds judges 10 and 11; any other count reads just the first nine.
		if (njudges == 11) {
			int award = buf[offset + 9 + 10] & 0xff;
			if (award != 0xff && (award < 0 || award > 20)) {
				throw new InvalidFileException("invalid award: " + award);
			}
			trg.setAwJudge10(award);
			award = buf[offset + 9 + 11] & 0xff;
			if (award != 0xff && (award < 0 || award > 20)) {
				throw new InvalidFileException("invalid award: " + award);
			}
			trg.setAwJudge11(award);
		}
	}

	/**
	 * Load a single dive from the file.
	 * 
	 * @param in
	 * @param dive
	 * @return dive
	 * @throws IOException
	 * @throws InvalidFileException
	 */
	public Dive load(RaltavioFileInput in, Dive dive)
			throws IOException, InvalidFileException {
		// Stays null if no description block appears, and then the Dive keeps its own description
		// fields. Awards from FULL blocks, by contrast, are written into the Dive as soon as the
		// block is read.
		DiveFileData diveData = null;
		
		while (in.startBlock()) {
			if (in.isBlock(Block.DIVE_DATA_OLD)) {
				int blockLen = in.getBlockLength();
				// The length is checked before reading, so a block of any other size is rejected
				// rather than misread.
				if (blockLen != 6 && blockLen != 8) {
					throw new InvalidFileException(
							"invalid DIVE_DATA_OLD block length: " + blockLen);
				}
				diveData = decodeOlderDive(in.readBlock(blockLen), 0, blockLen,
						new DiveFileData());
				
			} else if (in.isBlock(Block.DIVE_DATA)) {
				diveData = decodeOldDive(in.readBlock(6), 0, 6,
						new DiveFileData());
				
			} else if (in.isBlock(Block.DIVE_DATA2)) {
				diveData = decodeOldDive(in.readBlock(8), 0, 8,
						new DiveFileData());
				
			} else if (in.isBlock(Block.DIVE_DATA3)) {
				diveData = decodeNewDive(in.readBlock(12), 0, new DiveFileData());
				
			} else if (in.isBlock(Block.DIVE_DATA_FULL_OLD)) {
				// 6 description bytes plus 7 awards, 2 sum, 4 result and 4 total make 23 bytes.
				// The description is decoded as size 6, so the maximal award and penalty take
				// their defaults.
				byte[] buf = in.readBlock(6 + 7 + 2 + 4 + 4);
				diveData = decodeOlderDive(buf, 0, 6, new DiveFileData());
				decodeResults(buf, 6, dive);
				
			} else if (in.isBlock(Block.DIVE_DATA_FULL)) {
				byte[] buf = in.readBlock(6 + 7 + 2 + 4 + 4);
				diveData = decodeOldDive(buf, 0, 6, new DiveFileData());
				decodeResults(buf, 6, dive);
				
			} else if (in.isBlock(Block.DIVE_DATA2_FULL)) {
				byte[] buf = in.readBlock(8 + 7 + 2 + 4 + 4);
				diveData = decodeOldDive(buf, 0, 8, new DiveFileData());
				decodeResults(buf, 8, dive);
				
			} else if (in.isBlock(Block.DIVE_DATA3_FULL)) {
				byte[] buf = in.readBlock(12 + 7 + 2 + 4 + 4);
				diveData = decodeNewDive(buf, 0, new DiveFileData());
				decodeResults(buf, 12, dive);
			} else if (in.isBlock(Block.DIVE_PTCPN2)) {
				in.emptyBlock();
				dive.setPtcpn(1);
			} else if (in.isBlock(Block.DIVE_PTCPNS)) {
				dive.setPtcpn(in.readInt());
			} else if (in.isBlock(Block.DIVE_DD_EDITED)) {
				in.emptyBlock();
				dive.setDdEdited(true);
			} else {
				// Unrecognized tags are passed over rather than rejected.
				in.skipBlock();
			}
		}
		
		if (diveData != null) {
			dive.setDive(diveData.dive);
			dive.setDiveHeight(diveData.dive.height);
			dive.setDd(diveData.dd);
			dive.setDone(diveData.done);
			dive.setAwMaxAward(diveData.maxAward);
			dive.setAwPenalty(diveData.penalty);
		}
		return dive;
	}
	
	/**
	 * Synchronized load: the first description block met fills dive1, which goes into the Dive,
	 * and any later one fills dive2, which goes into the SyncroDive, so a third block overwrites
	 * dive2. FULL blocks carry both descriptions and the awards together. A DIVE_SYNCRO_DD block
	 * overrides the dd computed at the end.
	 */
	public Dive load(RaltavioFileInput in, Dive dive,
			SyncroDive sdive) throws IOException, InvalidFileException {
		DiveFileData dive1 = null, dive2 = null;
		Integer dd = null;
		
		while (in.startBlock()) {
			if (in.isBlock(Block.DIVE_DATA)) {
				DiveFileData diveData = decodeOldDive(in.readBlock(6), 0, 6,
						new DiveFileData());
				if (dive1 == null) {
					dive1 = diveData;
				} else {
					dive2 = diveData;
				}
			} else if (in.isBlock(Block.DIVE_DATA2)) {
				DiveFileData diveData = decodeOldDive(in.readBlock(8), 0, 8,
						new DiveFileData());
				if (dive1 == null) {
					dive1 = diveData;
				} else {
					dive2 = diveData;
				}
			} else if (in.isBlock(Block.DIVE_DATA3)) {
				byte[] buf = in.readBlock(12);
				DiveFileData diveData = decodeNewDive(buf, 0, new DiveFileData());
				if (dive1 == null) {
					dive1 = diveData;
					// Bit 0x08 of the first description's flag byte sets board1 to 1; this is
					// checked only for the newer layout.
					if ((buf[0] & 0x08) == 0x08)
						sdive.setBoard1(1);
				} else {
					dive2 = diveData;
				}
			} else if (in.isBlock(Block.DIVE_DATA_FULL)) {
				// Two 6-byte descriptions, then the syncro results from offset 12: 31 bytes.
				byte[] buf = in.readBlock(6
						+ 6 + 9 + 2 + 4 + 4);
				dive1 = decodeOldDive(buf, 0, 6, new DiveFileData());
				dive2 = decodeOldDive(buf, 6, 6, new DiveFileData());
				decodeSyncroResults(buf, 12, dive, 9);
			} else if (in.isBlock(Block.DIVE_DATA2_FULL)) {
				byte[] buf = in.readBlock(8
						+ 8 + 9 + 2 + 4 + 4);
				dive1 = decodeOldDive(buf, 0, 8, new DiveFileData());
				dive2 = decodeOldDive(buf, 8, 8, new DiveFileData());
				decodeSyncroResults(buf, 16, dive, 9);
			} else if (in.isBlock(Block.DIVE_DATA3_FULL)) {
				// A length of 45 means the two extra judge awards are present; any other length
				// reads 43 bytes, i.e. two 12-byte descriptions plus 19 result bytes.
				byte[] buf = in.readBlock(in.getBlockLength() == 45 ? 45 : 43);
				dive1 = decodeNewDive(buf, 0, new DiveFileData());
				dive2 = decodeNewDive(buf, 12, new DiveFileData());
				decodeSyncroResults(buf, 24, dive,
						in.getBlockLength() == 45 ? 11 : 9);
				if ((buf[0] & 0x08) == 0x08)
					sdive.setBoard1(1);
			} else if (in.isBlock(Block.DIVE_SYNCRO_DD)) {
				// The single dd byte is taken as is, without the nibble check the description
				// decoders apply.
				dd = in.readBlock(1)[0] & 0xff;
			} else if (in.isBlock(Block.DIVE_SYNCRO_PENALTY)) {
				byte[] buf = in.readBlock(2);
				sdive.setAwMaxAwardS(buf[0] & 0xff);
				sdive.setAwPenaltyS(buf[1] & 0xff);
			} else {
				in.skipBlock();
			}
		}

		if (dive1 != null) {
			dive.setDive(dive1.dive);
			dive.setDiveHeight(dive1.dive.height);
			sdive.setDd1(dive1.dd);
			dive.setDone(dive1.done);
			dive.setAwMaxAward(dive1.maxAward);
			dive.setAwPenalty(dive1.penalty);
		}
		if (dive2 != null) {
			sdive.setDive(dive2.dive);
			sdive.setDd2(dive2.dd);
			sdive.setDiveHeight(dive2.dive.height);
			sdive.setAwMaxAward2(dive2.maxAward);
			sdive.setAwPenalty2(dive2.penalty);
		}
		
		// Without an explicit dd, the dd is derived from both descriptions, and either one missing
		// or 0xff gives 0xff.
		if (dd == null) {
			// dd from dd1+dd2
			if (dive1 == null || dive2 == null || dive1.dd == 0xff
					|| dive2.dd == 0xff) {
				dive.setDd(0xff);
			} else {
				// Dive numbers are zero-based, so averaging applies from the third dive on. The
				// nibbles are combined as low nibble for tens and high nibble for units. Example:
				// 0x23 and 0x34 give 70 + 5 = 75, which is odd, so 38, stored as 0x83.
				if (dive.getNumber() > 1) {
					// average of both dds, rounded up
					int dd10 = (dive1.dd & 0x0f) + (dive2.dd & 0x0f);
					dd10 = dd10 * 10 + (dive1.dd >> 4) + (dive2.dd >> 4);
					if ((dd10 % 2) == 1)
						dd10 = (dd10 / 2) + 1;
					else
						dd10 = dd10 / 2;
					dive.setDd((dd10 % 10) << 4 | (dd10 / 10));
				} else {
					// The first two dives get the fixed value 0x02 instead of an average.
					dive.setDd(0x02);
				}
			}
		} else {
			dive.setDd(dd);
		}
		
		return dive;
	}

	/**
	 * Load dive from the file.
	 * 
	 * @throws IOException
	 * @throws InvalidFileException
	 */
	public Dive loadDive(RaltavioFileInput in,
			DCFile.Block block, int dlPk, boolean syncro, int maxDives, int total)
			throws IOException, InvalidFileException {
		// Maps DIVER_DIVE1 to DIVER_DIVE11 onto zero-based numbers 0 to 10.
		int diveNumber;
		if (Block.DIVER_DIVE1 == block) {
			diveNumber = 0;
		} else if (Block.DIVER_DIVE2 == block) {
			diveNumber = 1;
		} else if (Block.DIVER_DIVE3 == block) {
			diveNumber = 2;
		} else if (Block.DIVER_DIVE4 == block) {
			diveNumber = 3;
		} else if (Block.DIVER_DIVE5 == block) {
			diveNumber = 4;
		} else if (Block.DIVER_DIVE6 == block) {
			diveNumber = 5;
		} else if (Block.DIVER_DIVE7 == block) {
			diveNumber = 6;
		} else if (Block.DIVER_DIVE8 == block) {
			diveNumber = 7;
		} else if (Block.DIVER_DIVE9 == block) {
			diveNumber = 8;
		} else if (Block.DIVER_DIVE10 == block) {
			diveNumber = 9;
		} else if (Block.DIVER_DIVE11 == block) {
			diveNumber = 10;
		} else {
			throw new InvalidFileException(block + ": unknonw dive block");
		}
		// The number must be below maxDives; with maxDives 6, DIVER_DIVE7 (number 6) throws. This
		// also keeps the caller's loadedDives index in range.
		if (diveNumber + 1 > maxDives) {
			throw new InvalidFileException("too many dives on dive list");
		}
		// Each dive gets a fresh key from the loader's "DIVE" sequence.
		Dive dive = new Dive(loader.nextSequence("DIVE"), dlPk, diveNumber);
		dive.setTotal(total);
		if (syncro) {
			// The SyncroDive is built around the dive before loading, and both are persisted only
			// after their blocks are read.
			SyncroDive sdive = new SyncroDive(dive);
			dive = load(in, dive, sdive);
			loader.em.persist(dive);
			loader.em.persist(sdive);
		} else {
			dive = load(in, dive);
			loader.em.persist(dive);
		}
		return dive;
	}

	/**
	 * Load dive list's dives from the file.
	 * 
	 * @throws InvalidFileException
	 */
	public DiveList load(RaltavioFileInput in, DiveList dl,
			boolean syncro, int maxDives) throws IOException, InvalidFileException {
		// Marks which dive numbers were read, so that duplicates are rejected and gaps can be
		// filled afterwards.
		boolean loadedDives[] = new boolean[maxDives];
		while (in.startBlock()) {
			if (in.isBlock(Block.DIVELIST_TYPE)) {
				dl.setType(in.readInt());
			} else if (in.isBlock(Block.DIVELIST_IMMUTABLE)) {
				dl.setImmutable(in.emptyBlock());
			} else if (in.isBlock(Block.DIVER_DIVE1)
					|| in.isBlock(Block.DIVER_DIVE2)
					|| in.isBlock(Block.DIVER_DIVE3)
					|| in.isBlock(Block.DIVER_DIVE4)
					|| in.isBlock(Block.DIVER_DIVE5)
					|| in.isBlock(Block.DIVER_DIVE6)
					|| in.isBlock(Block.DIVER_DIVE7)
					|| in.isBlock(Block.DIVER_DIVE8)
					|| in.isBlock(Block.DIVER_DIVE9)
					|| in.isBlock(Block.DIVER_DIVE10)
					|| in.isBlock(Block.DIVER_DIVE11)) {
				// Dives loaded from a list start with total 0.
				Dive dive = loadDive(in, in.getBlock(),
						dl.getPk(), syncro, maxDives, 0);
				if (loadedDives[dive.getNumber()]) {
					throw new InvalidFileException(dive.getNumber()
							+ ": same dive twice");
				}
				loadedDives[dive.getNumber()] = true;
			} else {
				in.skipBlock();
			}
		}
		
		// Runs only after all blocks are read; each number not seen is handed to
		// loader.dives.newDive.
		for (int n = 0; n < maxDives; n++) {
			if (!loadedDives[n]) {
				loader.dives.newDive(dl, n, syncro);
			}
		}
		
		return dl;
	}
}
