/*
 * Reads an event group block, sets its name and links its member events through persisted
 * EventGroupEvent rows whose order follows the file. A member comes either as the key of an event
 * or as a nested event block, which the competition loader reads first and whose key is then
 * linked.
 */
package raltavio.raltavio.fileio;

import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.EventGroupEvent;

import java.io.IOException;

public class EventGroupLoader {
	private final RaltavioFileLoader l;

	EventGroupLoader(RaltavioFileLoader l) { this.l = l; }

	private void addEventGroupEvent(EventGroup evgrp, int eventPk, int pos) {
		EventGroupEvent ege = new EventGroupEvent();
		ege.setEvgrpPk(evgrp.getPk());
		ege.setEventPk(eventPk);
		ege.setOrder(pos);
		l.em.persist(ege);
	}

	public EventGroup load(RaltavioFileInput in, EventGroup evgrp) throws IOException, InvalidFileException {
		// RALTAVIO_3 files get a sequence key. Otherwise the key comes from a DBDATA block, which
		// has to precede any GROUP_EVENT.
		if (in.isFileFormatVersion(DCFile.Version.RALTAVIO_3)) {
			evgrp.setPk(l.nextSequence("EVENTGROUP"));
		}
		// Shared by both member kinds, so mixed entries keep one 0-based order sequence.
		int pos = 0;
		while (in.startBlock()) {
			if (in.isBlock(DCFile.Block.DBDATA)) {
				evgrp.setPk(l.loadPk(in.enterBlock()));
			} else if (in.isBlock(DCFile.Block.NAME)) {
				evgrp.setName(in.readString());
			} else if (in.isBlock(DCFile.Block.GROUP_EVENT)) {
				// the value is the primary key of a member event
				if (evgrp.getPk() == null) {
					throw new InvalidFileException("event group id missing");
				}
				addEventGroupEvent(evgrp, in.readInt(), pos++);
			} else if (in.isBlock(DCFile.Block.EVENT) ||
					in.isBlock(DCFile.Block.SYNCRO_EVENT)) {
				addEventGroupEvent(evgrp, l.compLoader.loadEvent(in.enterBlock()).getPk(), pos++);
			} else {
				in.skipBlock();
			}
		}
		return evgrp;
	}
}
