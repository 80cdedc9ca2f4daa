/*
 * Turns a dive, or a diver's whole dive list, into nested blocks of a RaltavioFileOutput. The list
 * save opens a dive-list container and writes its type and an immutable marker. It then passes
 * each non-empty dive to the per-dive save. That save picks a fixed byte layout by whether the
 * event is synchronized and whether the dive is done. Dives, their status and the partner record
 * of a synchronized dive all come from the DiveCtrl given at construction.
 */
package raltavio.raltavio.fileio;

import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiveStatus;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.SyncroDive;

import java.io.IOException;

/**
 * Write Raltavio dive information.
 */
public class DiveWriter {

    /**
     * Supplies the dives of a list, each dive's status for an event, and the partner record of a
     * synchronized dive.
     */
    private final DiveCtrl divec;

    public DiveWriter(DiveCtrl divec) {
	this.divec = divec;
    }

    /**
     * Block id per dive number: getNumber() is used directly as the index, so it must be 0 to 10;
     * any other number throws ArrayIndexOutOfBoundsException before anything is written.
     */
    private static final DCFile.Block[] DIVE_BLOCKS = new DCFile.Block[] {
	DCFile.Block.DIVER_DIVE1, DCFile.Block.DIVER_DIVE2,
	DCFile.Block.DIVER_DIVE3, DCFile.Block.DIVER_DIVE4,
	DCFile.Block.DIVER_DIVE5, DCFile.Block.DIVER_DIVE6,
	DCFile.Block.DIVER_DIVE7, DCFile.Block.DIVER_DIVE8,
	DCFile.Block.DIVER_DIVE9, DCFile.Block.DIVER_DIVE10,
	DCFile.Block.DIVER_DIVE11
    };

    /**
     * Save a Dive.
     *
     * @param dive the dive
     * @param event the event that contains the dive
     * @param out the output stream
     */
    public void save(Dive dive, Event event, RaltavioFileOutput out) throws IOException
    {
	// Opens the per-dive block picked by dive number; the endBlock at the end closes it, so every
	// path in between writes only sub-blocks.
	out.startBlock(DIVE_BLOCKS[dive.getNumber()]);

	if(event.isSyncro()) {
	    SyncroDive sdive = divec.getSyncroDive(dive);
	    if(dive.isDone()) {
		// Judges 10 and 11 add two trailing bytes only when either is not 255; for example, both
		// at 255 gives a 43-byte record that ends with the total at bytes 39 to 42, otherwise the
		// record is 45 bytes.
		boolean has11 = dive.getAwJudge10() != 255 || dive.getAwJudge11() != 255;
		byte[] buf = new byte[has11 ? 45 : 43];
		// Bit 2 marks a done record and 4 or 8 follows isBoard1A; bytes 0 to 11 hold the first
		// diver's dive, 12 to 23 the partner's in the same order, and 24 to 32 judges 1 to 9.
		buf[0] = (byte) (2 | (sdive.isBoard1A() ? 4 : 8));
		buf[1] = (byte) dive.getDState();
		buf[2] = (byte) dive.getDDirection();
		buf[3] = (byte) dive.getDPosition();
		buf[4] = (byte) dive.getDSomersaults();
		buf[5] = (byte) dive.getDTwists();
		buf[6] = (byte) dive.getDArmstand();
		buf[7] = (byte) dive.getDFlying();
		buf[8] = (byte) dive.getDHeight();
		buf[9] = (byte) sdive.getDd1();
		buf[10] = (byte) dive.getAwMaxAward();
		buf[11] = (byte) dive.getAwPenalty();
		buf[12] = (byte) (sdive.isBoard2A() ? 4 : 8);
		buf[13] = (byte) sdive.getDState();
		buf[14] = (byte) sdive.getDDirection();
		buf[15] = (byte) sdive.getDPosition();
		buf[16] = (byte) sdive.getDSomersaults();
		buf[17] = (byte) sdive.getDTwists();
		buf[18] = (byte) sdive.getDArmstand();
		buf[19] = (byte) sdive.getDFlying();
		buf[20] = (byte) sdive.getDHeight();
		buf[21] = (byte) sdive.getDd2();
		buf[22] = (byte) sdive.getAwMaxAward2();
		buf[23] = (byte) sdive.getAwPenalty2();
		buf[24] = (byte) dive.getAwJudge1();
		buf[25] = (byte) dive.getAwJudge2();
		buf[26] = (byte) dive.getAwJudge3();
		buf[27] = (byte) dive.getAwJudge4();
		buf[28] = (byte) dive.getAwJudge5();
		buf[29] = (byte) dive.getAwJudge6();
		buf[30] = (byte) dive.getAwJudge7();
		buf[31] = (byte) dive.getAwJudge8();
		buf[32] = (byte) dive.getAwJudge9();
		// Sum takes two bytes at 33, then result and total take four bytes each at 35 and 39,
		// which fills the 43-byte minimum exactly.
		RaltavioFileOutput.shortToBytes(dive.getSum(), buf, 33);
		RaltavioFileOutput.intToBytes(dive.getResult(), buf, 35);
		RaltavioFileOutput.intToBytes(dive.getTotal(), buf, 39);
		if(has11) {
		    buf[43] = (byte) dive.getAwJudge10();
		    buf[44] = (byte) dive.getAwJudge11();
		}
		out.writeBytes(DCFile.Block.DIVE_DATA3_FULL, buf);
		// The extra synchronized award values get their own block only when they differ from 20
		// and 0.
		if(sdive.getAwMaxAwardS() != 20 || sdive.getAwPenaltyS() != 0) {
		    byte[] buf2 = new byte[2];
		    buf2[0] = (byte) sdive.getAwMaxAwardS();
		    buf2[1] = (byte) sdive.getAwPenaltyS();
		    out.writeBytes(DCFile.Block.DIVE_SYNCRO_PENALTY, buf2);
		}
	    }
	    else {
		// An undone synchronized dive is stored as two 12-byte DIVE_DATA3 blocks, first diver then
		// partner, with no done bit in byte 0; the same buffer is refilled for the second block.
		byte[] buf = new byte[12];
		buf[0] = (byte) (sdive.isBoard1A() ? 4 : 8);
		buf[1] = (byte) dive.getDState();
		buf[2] = (byte) dive.getDDirection();
		buf[3] = (byte) dive.getDPosition();
		buf[4] = (byte) dive.getDSomersaults();
		buf[5] = (byte) dive.getDTwists();
		buf[6] = (byte) dive.getDArmstand();
		buf[7] = (byte) dive.getDFlying();
		buf[8] = (byte) dive.getDHeight();
		buf[9] = (byte) sdive.getDd1();
		buf[10] = (byte) dive.getAwMaxAward();
		buf[11] = (byte) dive.getAwPenalty();
		out.writeBytes(DCFile.Block.DIVE_DATA3, buf);
		buf[0] = (byte) (sdive.isBoard2A() ? 4 : 8);
		buf[1] = (byte) sdive.getDState();
		buf[2] = (byte) sdive.getDDirection();
		buf[3] = (byte) sdive.getDPosition();
		buf[4] = (byte) sdive.getDSomersaults();
		buf[5] = (byte) sdive.getDTwists();
		buf[6] = (byte) sdive.getDArmstand();
		buf[7] = (byte) sdive.getDFlying();
		buf[8] = (byte) sdive.getDHeight();
		buf[9] = (byte) sdive.getDd2();
		buf[10] = (byte) sdive.getAwMaxAward2();
		buf[11] = (byte) sdive.getAwPenalty2();
		out.writeBytes(DCFile.Block.DIVE_DATA3, buf);
	    }

	    // Written for every synchronized dive, done or not, after its data blocks.
	    byte[] buf = new byte[1];
	    buf[0] = (byte) dive.getDd();
	    out.writeBytes(DCFile.Block.DIVE_SYNCRO_DD, buf);
	}
	else if(dive.isDone()) {
	    // A done individual dive takes 29 bytes, with only seven judge bytes at 12 to 18, then the
	    // sum at 19, the result at 21 and the total at 25.
	    byte[] buf = new byte[29];
	    buf[0] = 0x02;
	    buf[1] = (byte) dive.getDState();
	    buf[2] = (byte) dive.getDDirection();
	    buf[3] = (byte) dive.getDPosition();
	    buf[4] = (byte) dive.getDSomersaults();
	    buf[5] = (byte) dive.getDTwists();
	    buf[6] = (byte) dive.getDArmstand();
	    buf[7] = (byte) dive.getDFlying();
	    buf[8] = (byte) dive.getDHeight();
	    buf[9] = (byte) dive.getDd();
	    buf[10] = (byte) dive.getAwMaxAward();
	    buf[11] = (byte) dive.getAwPenalty();
	    buf[12] = (byte) dive.getAwJudge1();
	    buf[13] = (byte) dive.getAwJudge2();
	    buf[14] = (byte) dive.getAwJudge3();
	    buf[15] = (byte) dive.getAwJudge4();
	    buf[16] = (byte) dive.getAwJudge5();
	    buf[17] = (byte) dive.getAwJudge6();
	    buf[18] = (byte) dive.getAwJudge7();
	    RaltavioFileOutput.shortToBytes(dive.getSum(), buf, 19);
	    RaltavioFileOutput.intToBytes(dive.getResult(), buf, 21);
	    RaltavioFileOutput.intToBytes(dive.getTotal(), buf, 25);
	    out.writeBytes(DCFile.Block.DIVE_DATA3_FULL, buf);
	}
	else {
	    // An undone individual dive keeps the same first 12 bytes, with flag 0 and no judges or
	    // totals.
	    byte[] buf = new byte[12];
	    buf[0] = 0x00;
	    buf[1] = (byte) dive.getDState();
	    buf[2] = (byte) dive.getDDirection();
	    buf[3] = (byte) dive.getDPosition();
	    buf[4] = (byte) dive.getDSomersaults();
	    buf[5] = (byte) dive.getDTwists();
	    buf[6] = (byte) dive.getDArmstand();
	    buf[7] = (byte) dive.getDFlying();
	    buf[8] = (byte) dive.getDHeight();
	    buf[9] = (byte) dive.getDd();
	    buf[10] = (byte) dive.getAwMaxAward();
	    buf[11] = (byte) dive.getAwPenalty();
	    out.writeBytes(DCFile.Block.DIVE_DATA3, buf);
	}
	if(event.isTeamEvent()) {
	    // Participant 1 is stored as a bare marker block and higher numbers as an int; 0 or less
	    // writes nothing.
	    if(dive.getPtcpn() == 1) {
		out.writeBlock(DCFile.Block.DIVE_PTCPN2);
	    }
	    else if(dive.getPtcpn() > 1) {
		out.writeInt(DCFile.Block.DIVE_PTCPNS, dive.getPtcpn());
	    }
	}
	if(dive.isDdEdited()) {
	    out.writeBlock(DCFile.Block.DIVE_DD_EDITED);
	}

	out.endBlock();
    }

    /**
     * Save a dive list for a diver.
     *
     * @param dl the dive list for the diver
     * @param event the event that contains the diver
     * @param out the output stream
     */
    public void save(DiveList dl, Event event, RaltavioFileOutput out) throws IOException {
	out.startBlock(DCFile.Block.DIVER_DIVELIST);
	out.writeInt(DCFile.Block.DIVELIST_TYPE, dl.getType());
	if(dl.getImmutable()) {
	    out.writeBlock(DCFile.Block.DIVELIST_IMMUTABLE);
	}
	// Dives whose status for this event is EMPTY are left out of the list container.
	for(Dive dive : divec.getDives(dl.getPk())) {
	    DiveStatus status = divec.getDiveStatus(dive, event);
	    if(status == DiveStatus.EMPTY) {
		continue;
	    }
	    save(dive, event, out);
	}
	out.endBlock();
    }
}
