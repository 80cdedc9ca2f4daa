/*
 * Reads, edits and exports the dives of a dive list through the competition's entity manager, and
 * keeps each dive's DD, sum and result in step with its description, height and awards. Most
 * mutators follow one path: reload the event, diver and dive by primary key with em.lock and
 * return null if any is gone, apply the change to the Dive and, for synchro events, its
 * SyncroDive, then recalculate. recalculate derives DD through the event's SeriesRules, and
 * recalculateResult derives sum and result, persists, posts a DivesChangedEvent and calls
 * updateResult on cc.dc. Three queries are built once and rebound on every call, so each call's
 * parameters replace the last. Dive strings, parsing, names and scoring are all delegated to the
 * event's SeriesRules.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.SyncroDive;
import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;
import raltavio.ui.event.DivesChangedEvent;

import java.util.List;
import java.util.logging.Logger;

import javax.persistence.NoResultException;

import org.w3c.dom.Element;

/**
 * Operations on dives.
 */
public class DiveCtrl {
	
	/**
	 * Receives one line per logged dive change, at the level returned by cc.getChangeLogLevel();
	 * see logDiveChange.
	 */
	private static final Logger logger = Logger.getLogger(DiveCtrl.class.getName());

	private final CompetitionCtrl cc;
	private final EntityManager em;

	/**
	 * The queries are created once in the constructor and their parameters are set again before
	 * each use, so a call must bind every parameter it needs before reading results.
	 */
	private final Query diveQuery;
	private final Query divesQuery;
	/**
	 * Only the dl parameter is rebound per call; done is fixed to 1 in the constructor.
	 */
	private final Query doneDivesQuery;

	/**
	 * Read by logDiveChange, which writes nothing unless this is set; logResults is only read and
	 * written through its accessors here.
	 */
	private boolean logChanges;
	private boolean logResults;
	
	
	/**
	 * cc must already hold a usable entity manager, because all three queries are created from it
	 * here.
	 */
	DiveCtrl(CompetitionCtrl cc) {
        this.cc = cc;
        this.em = cc.getEntityManager();
        
        this.diveQuery = em.createQuery("SELECT d FROM Dive d WHERE d.divelistPk = :dl AND d.number = :number");
        this.divesQuery = em.createQuery("SELECT d FROM Dive d WHERE d.divelistPk = :dl ORDER BY d.number");
		this.doneDivesQuery = em.createQuery("SELECT d FROM Dive d WHERE d.divelistPk = :dl AND d.done = :done ");
		this.doneDivesQuery.setParameter("done", 1);
	}


	/**
	 * The SyncroDive shares the dive's primary key, so em.find by that key locates it; a missing
	 * row throws IllegalStateException instead of returning null, so synchro callers use the
	 * result directly.
	 */
	public SyncroDive getSyncroDive(Dive dive) {
		SyncroDive sdive = em.find(SyncroDive.class, dive.getPk());
        if (sdive == null) {
            throw new IllegalStateException("no syncro dive");
        }
        return sdive;
    }
	
	
	// 255 marks a missing dive type or DD.
	private DiveStatus getDiveStatus(DiveDescr dive, int dd, boolean done) {
		// Checks run in priority order: all three missing gives EMPTY, otherwise the first missing
		// item decides the error, and done matters only when everything is present. Example: type
		// 101, height set, dd 255, done true gives ERROR_DD, not DONE.
		if (dive.type == 255 && dive.height == null && dd == 255) {
			return DiveStatus.EMPTY;
		} else if (dive.type == 255) {
			return DiveStatus.ERROR_DIVE;
		} else if (dive.height == null) {
			return DiveStatus.ERROR_HEIGHT;
		} else if (dd == 255) {
			return DiveStatus.ERROR_DD;
		} else if (done) {
			return DiveStatus.DONE;
		} else {
			return DiveStatus.OK;
		}
	}


	/**
	 * EMPTY needs both descriptions and both DDs missing; otherwise both types are checked before
	 * either height, and both heights before either DD. Example: first part complete, second part
	 * with no height and dd2 of 255 gives ERROR_HEIGHT.
	 */
	private DiveStatus getDiveStatus(DiveDescr dive, DiveDescr sdive, int dd1, int dd2, boolean done) {
		if (dive.type == 255 && dive.height == null && sdive.type == 255 && sdive.height == null && dd1 == 255 && dd2 == 255) {
			return DiveStatus.EMPTY;
		} else if (dive.type == 255) {
			return DiveStatus.ERROR_DIVE;
		} else if (sdive.type == 255) {
			return DiveStatus.ERROR_DIVE;
		} else if (dive.height == null) {
			return DiveStatus.ERROR_HEIGHT;
		} else if (sdive.height == null) {
			return DiveStatus.ERROR_HEIGHT;
		} else if (dd1 == 255) {
			return DiveStatus.ERROR_DD;
		} else if (dd2 == 255) {
			return DiveStatus.ERROR_DD;
		} else if (done) {
			return DiveStatus.DONE;
		} else {
			return DiveStatus.OK;
		}
	}
	
	
	/**
	 * Uses the dive's own DD and ignores any SyncroDive.
	 */
	public DiveStatus getSingleDiveStatus(Dive dive) {
		return getDiveStatus(dive.getDiveDescr(), dive.getDd(), dive.getDone());
	}


	/**
	 * Uses em.find directly rather than getSyncroDive, so a missing SyncroDive reaches the
	 * two-argument overload as null instead of raising IllegalStateException here.
	 */
	public DiveStatus getSyncroDiveStatus(Dive dive) {
		SyncroDive sd = em.find(SyncroDive.class, dive.getPk());
		return getSyncroDiveStatus(dive, sd);
	}


	/**
	 * The two part DDs come from the SyncroDive, while the done flag always comes from the main
	 * dive.
	 */
	public DiveStatus getSyncroDiveStatus(Dive dive, SyncroDive sdive) {
		return getDiveStatus(dive.getDiveDescr(), sdive.getDiveDescr(), sdive.getDd1(), sdive.getDd2(), dive.getDone());
	}


    /**
     * Chooses the synchro or single rules by event.isSyncro(); the synchro path costs one extra
     * lookup per call.
     */
    public DiveStatus getDiveStatus(Dive dive, Event event) {
        if (event.isSyncro()) {
            return getSyncroDiveStatus(dive);
        } else {
            return getDiveStatus(dive.getDiveDescr(), dive.getDd(), dive.getDone());
        }
    }


	/**
	 * Results are ordered by dive number, which getDiveCount relies on.
	 */
	public List<Dive> getDives(int dlPk) {
        divesQuery.setParameter("dl", dlPk);
		return divesQuery.getResultList(Dive.class);
	}


    // Dives must be in order with no gaps.
	public int getDiveCount(List<Dive> dives, Event event) {
        // Counts only the leading run of OK or DONE dives and stops at the first other status.
        // Example: OK, DONE, EMPTY, OK gives 2; an empty list gives 0.
        int ndives = 0;
		for (Dive dive : dives) {
            DiveStatus status = getDiveStatus(dive, event);
            if (status == DiveStatus.OK || status == DiveStatus.DONE) {
                ndives++;
            } else {
				break;
			}
		}
		return ndives;
	}


	/**
	 * Counts the done flag in memory and ignores status, so a done dive with a missing DD still
	 * counts.
	 */
	public int getDoneDiveCount(List<Dive> dives) {
		int count = 0;
        for (Dive dive : dives) {
			if (dive.isDone()) {
				count++;
			}
		}
		return count;
	}


	/**
	 * Counts in the database instead: fetches every dive of the list stored with done = 1 and
	 * returns how many there are.
	 */
	public int getDoneDiveCount(int dlPk) {
		doneDivesQuery.setParameter("dl", dlPk);
		return doneDivesQuery.getResultList().size();
	}


    public DiveList getDiveList(Dive dive) {
        return em.find(DiveList.class, dive.getDivelistPk());
    }


	/**
	 * Follows the list's diver key; em.find yields null when no such diver exists.
	 */
	public Diver getDiver(DiveList dl) {
		return (Diver)em.find(Diver.class, dl.getDiverPk());
	}


	/**
	 * Both getDive overloads bind the same shared query, this one with the diver's dlPk and the
	 * other with the list's own pk. Only NoResultException becomes null; any other failure of
	 * getSingleResult propagates.
	 */
	public Dive getDive(Diver diver, int number) {
        diveQuery.setParameter("dl", diver.getDlPk());
        diveQuery.setParameter("number", number);
        try {
            return (Dive) diveQuery.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
	}

	public Dive getDive(DiveList dl, int number) {
        diveQuery.setParameter("dl", dl.getPk());
        diveQuery.setParameter("number", number);
        try {
            return (Dive) diveQuery.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
	}


	/**
	 * Caps every award at the maximum for its judge and leaves 255, which marks a missing award,
	 * untouched. For synchro events event.getJudgeType(i) picks the cap: TECH_A uses the dive's
	 * maximum, TECH_B the SyncroDive's second maximum, any other type its S maximum. Example:
	 * awards {16, 255, 19} with maximum 14 become {14, 255, 14}.
	 */
	public int[] getAwards(Event event, Dive dive) {
		int[] awards = dive.getAwards();

        // The capped values are written into the array dive.getAwards() returned, and that array
        // is what the method returns.
        if (event.isSyncro()) {
			int max1 = dive.getAwMaxAward();

			SyncroDive sdive = getSyncroDive(dive);
			int max2 = sdive.getAwMaxAward2();
			int maxS = sdive.getAwMaxAwardS();

			for (int i = 0; i < awards.length; i++) {
				if (awards[i] != 255) {
					SyncroJudgeType type = event.getJudgeType(i);
					if (type == SyncroJudgeType.TECH_A) {
						if (awards[i] > max1) {
							awards[i] = max1;
						}
					} else if (type == SyncroJudgeType.TECH_B) {
						if (awards[i] > max2) {
							awards[i] = max2;
						}
					} else {
						if (awards[i] > maxS) {
							awards[i] = maxS;
						}
					}
				}
			}
        } else {
            int max = dive.getAwMaxAward();
            for (int i = 0; i < awards.length; i++) {
                if (awards[i] != 255 && awards[i] > max) {
                    awards[i] = max;
                }
            }
        }
		
		return awards;
	}

	
	/**
	 * Which judges count is decided entirely by the event's series rules.
	 */
	public int[] getEffectiveAwards(Event event, Dive dive) {
        return event.getSeriesRules(cc).calculateEffectiveJudges(event, dive);	
	}


	/**
	 * The last argument selects the part: 0 for the first diver, 1 for the second diver of a
	 * synchro pair, as in getSyncroDiveString.
	 */
	public String getDiveString(Event event, Dive dive) {
		return event.getSeriesRules(cc).getDiveString(event, dive, 0);
	}


	public String getSyncroDiveString(Event event, Dive dive) {
		return event.getSeriesRules(cc).getDiveString(event, dive, 1);
	}


	/**
	 * Same part selection as getDiveString, for the long form of the description.
	 */
	public String getDiveLongString(Event event, Dive dive) {
		return event.getSeriesRules(cc).getDiveLongString(event, dive, 0);
	}


	public String getSyncroDiveLongString(Event event, Dive dive) {
		return event.getSeriesRules(cc).getDiveLongString(event, dive, 1);
	}


	public DiveDescr parseDiveString(Event event, Dive dive, String string) {
		return event.getSeriesRules(cc).parseDiveString(event, dive, string);
	}


    /**
     * The name depends only on the list's type and the event's series rules.
     */
    public String getName(DiveList dl, Event event) {
        return event.getSeriesRules(cc).getDiveListName(event, dl.getType());
    }

    /**
     * Resolves the diver from the list and the event from the diver before taking the same path as
     * the two-argument overload; a list without a diver fails at diver.getEvent.
     */
    public String getName(DiveList dl) {
        Diver diver = getDiver(dl);
        Event event = diver.getEvent(cc.getDiverCtrl());
        return getName(dl, event);
    }


	/**
	 * The flag is persisted at once, with no lock and no change event posted.
	 */
	public void setImmutable(DiveList dl, boolean immutable) {
		dl.setImmutable(immutable);

        em.update(dl);
	}

    /**
     * Creation is passed to cc.dm; the syncro flag decides the kind of dive made.
     */
    public Dive newDive(DiveList dl, int number, boolean syncro) {
        return cc.dm.newDive(dl, number, syncro);
    }


    public Dive newDive(DiveList dl, int number, Event event) {
        return newDive(dl, number, event.isSyncro());
    }


    // /////////////////////////////////////////////////////////////////////
    // Operations on dives.


    /**
     * Recalculate results for current dive with given DD and awards.
     */
    private Dive recalculateResult(Dive dive, /*@Nullable*/ SyncroDive sdive, Event event, Diver diver, SeriesRules rules) {
		// Sum and result are computed only for a dive that is both done and has a DD;
		// calculateDive writes the sum into calcResult[0] and the result into calcResult[1].
		// Otherwise both become 0, so an undone or DD-less dive never keeps an old score.
		if (dive.isDone() && dive.hasDd()) {
			int[] calcResult = new int[2];
			rules.calculateDive(event, dive, calcResult);
			dive.setSum(calcResult[0]);
			dive.setResult(calcResult[1]);
		} else {
			dive.setSum(0);
			dive.setResult(0);
		}

		// The SyncroDive is persisted as well, because callers may have changed its part DDs,
		// maxima or penalties before calling.
		if (sdive != null) {
			em.update(sdive);
		}
		em.update(dive);

        // The change event and the result update follow persistence, so listeners and updateResult
        // see the stored values.
        cc.addCompetitionDataEvent(new DivesChangedEvent(diver));

        cc.dc.updateResult(diver, event, dive);

		return dive;
	}


    /**
     * Calculate DD when something is changed.
     */
    private Dive recalculate(Dive dive, /*@Nullable*/ SyncroDive sdive, Event event, Diver diver, SeriesRules rules) {
        // calculateDD fills ddData[0] with the dive's DD and ddData[1] and ddData[2] with the two
        // part DDs; 255 means no DD could be derived.
        int[] ddData = new int[3];
        rules.calculateDD(event, dive, ddData);

        // Compared before anything is stored, so it reflects the rule value against the stored DD.
        boolean ddChanged = ddData[0] != dive.getDd();
        
        // clear DD when none could be calculated.
        if (ddData[0] == 255) {
            dive.setDd(ddData[0]);
            dive.setDdEdited(false);
        // if edited then do not reset DD, result will be the same (?).
        } else if (dive.isDdEdited()) {
            // A manually entered DD is kept and ddChanged is forced false, so no result
            // recalculation follows. Example: stored edited DD 3.0 and rule DD 2.8 keep 3.0 and
            // leave the result as it was.
            ddChanged = false;
        } else {
            dive.setDd(ddData[0]);
            dive.setDdEdited(false);
        }
		
        // For synchro events the SyncroDive is loaded here when the caller passed none; the part
        // DDs are overwritten even when the main DD was kept as edited.
        if (sdive != null || event.isSyncro()) {
			if (sdive == null) {
				sdive = getSyncroDive(dive);
			}
            sdive.setDd1(ddData[1]);
            sdive.setDd2(ddData[2]);
        }

 		// dd changed
		if (ddChanged) {
			// dive is done
			if (dive.isDone()) {
				// recalculateResult persists both rows and posts the change event itself, so
				// returning here avoids doing either twice.
				return recalculateResult(dive, sdive, event, diver, rules);
			}
        }

		// Reached when the DD is unchanged or the dive is not done: sum and result keep their
		// stored values and only the new DD data is persisted.
		cc.addCompetitionDataEvent(new DivesChangedEvent(diver));

		if (sdive != null) {
            em.update(sdive);
        }
		em.update(dive);

		return dive;
    }


	public Dive recalculate(Dive dive, Event event, Diver diver) {
		// Reloads event, diver and dive by key under em.lock and reassigns the parameters, so all
		// later steps use the locked instances; any row that is gone ends the call with null and
		// no change.
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }

        return recalculate(dive, null, event, diver, event.getSeriesRules(cc));
    }


	/**
	 * Set dive.
	 */
    public Dive setDive(Dive dive, Event event, Diver diver, DiveDescr descr) {
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
		// A null description clears the dive, which recalculate then turns into a 255 DD.
		if (descr == null) {
			dive.clearDive();
		} else {
			dive.setDive(descr);
		}
		
		dive = recalculate(dive, null, event, diver, event.getSeriesRules(cc));

		// logDiveChange checks logChanges again and also requires the dive to be done or to have a
		// DD.
		if (logChanges) {
            logDiveChange(event, diver, dive, null, "dive:" + descr);
        }

        return dive;
	}


    /**
     * Set second syncro dive.
     */
	public Dive setSyncroDive(Dive dive, Event event, Diver diver, DiveDescr descr) {
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
        // Throws IllegalStateException when the dive has no SyncroDive, before anything is
        // changed.
        SyncroDive sdive = getSyncroDive(dive);
		if (descr == null) {
			sdive.clearDive();
		} else {
			sdive.setDive(descr);
		}

		// Passing this SyncroDive makes recalculate write the new part DDs into it and persist it,
		// rather than loading a second instance.
		dive = recalculate(dive, sdive, event, diver, event.getSeriesRules(cc));

		if (logChanges) {
			logDiveChange(event, diver, dive, sdive, "dive2:" + descr);

        }

        return dive;
    }


	/**
	 * Set dive from String.
	 */
	public Dive setDive(Dive dive, Event event, Diver diver, String text) throws InvalidInputException {
		// Null or empty text clears the dive. Text the rules mark invalid throws
		// InvalidInputException before any lock is taken; parsing uses the event and dive as
		// passed in, not reloaded ones.
		SeriesRules rules = event.getSeriesRules(cc);
        DiveDescr descr;

		if (text == null || text.length() == 0) {
			descr = null;
		} else {
			descr = rules.parseDiveString(event, dive, text);
			if (descr.isInvalid()) {
				throw new InvalidInputException(text);
			}
		}
		
		return setDive(dive, event, diver, descr);
	}


	/**
	 * Set second syncro dive from string.
	 */
	public Dive setSyncroDive(Dive dive, Event event, Diver diver, String text) throws InvalidInputException {
		// Parsed with the same rules and the main dive as the first part; only the target of the
		// stored description differs.
		SeriesRules rules = event.getSeriesRules(cc);
        DiveDescr descr;

        if (text == null || text.length()  == 0)  {
            descr = null;
        } else {
            descr = rules.parseDiveString(event, dive, text);
            if (descr.isInvalid()) {
                throw new InvalidInputException(text);
            }
        }
	
        return setSyncroDive(dive, event, diver, descr);
	}


	
	/**
	 * Set Dive Height.
	 */
    public Dive setHeight(Dive dive, Event event, Diver diver, DiveHeight height) {
		// Same lock-then-change path as setDive, so a vanished event, diver or dive yields null.
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
		dive.setDiveHeight(height);
   		
		dive = recalculate(dive, null, event, diver, event.getSeriesRules(cc));

		// Called without checking logChanges; logDiveChange returns without writing unless logging
		// is on and the dive is done or has a DD.
		logDiveChange(event, diver, dive, null, "height:" + height);
		
        return dive;
	}


	/**
	 * Set second syncro Dive Height.
	 */
	public Dive setSyncroHeight(Dive dive, Event event, Diver diver, DiveHeight height) {
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
		SyncroDive sdive = getSyncroDive(dive);
		// Only the second part's height changes; recalculate then derives fresh part DDs from it.
		sdive.setDiveHeight(height);

		dive = recalculate(dive, sdive, event, diver, event.getSeriesRules(cc));

		logDiveChange(event, diver, dive, sdive, "height2:" + height);
		
        return dive;
	}


	/**
	 * Set dive height from string.
	 */
	public Dive setHeight(Dive dive, Event event, Diver diver, String text) throws InvalidInputException {
        // Null or empty text clears the height; text that DiveHeight.parse rejects, signalled by
        // null, throws InvalidInputException.
        DiveHeight height;

        if (text == null || text.length() == 0) {
            height = null;
        } else {
            height = DiveHeight.parse(text);
            if (height == null) {
                throw new InvalidInputException(text);
            }
        }
	
        return setHeight(dive, event, diver, height);
	}


	/**
	 * Set second height from string.
	 */
    public Dive setSyncroHeight(Dive dive, Event event, Diver diver, String text) throws InvalidInputException {
        // Same parsing rules as setHeight, applied to the second part's height.
        DiveHeight height;

        if (text == null || text.length() == 0) {
            height = null;
        } else {
            height = DiveHeight.parse(text);
            if (height == null) {
                throw new InvalidInputException(text);
            }
        }
	
        return setSyncroHeight(dive, event, diver, height);
    }


	/**
	 * Set dd from string.
	 */
    public Dive setDD(Dive dive, Event event, Diver diver, String text) throws InvalidInputException {
        // Null or empty text maps to 255, which means clear the DD, while text DD.valueOf rejects
        // also yields 255 and throws; validation happens before any lock.
        int dd;

        if (text == null || text.length() == 0) {
            dd = 255;
        } else {
            dd = DD.valueOf(text);
            if (dd == 255) {
                throw new InvalidInputException(text);
            }
        }
	
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
		SeriesRules rules = event.getSeriesRules(cc);
		// clearing calculated dd.
        if (dd == 255) {
			// Dropping the edited flag lets recalculate restore the rule DD, or 255 when none can
			// be derived. Example: edited 3.0 with rule value 2.8 becomes 2.8, and a done dive
			// gets its result recomputed.
			dive.setDdEdited(false);
			dive = recalculate(dive, null, event, diver, rules);
			logDiveChange(event, diver, dive, null, "DD:-");
			return dive;
		}

		// did not change anything.
		if (dd == dive.getDd()) {
			// Entering the DD already stored ends here without persisting, logging or setting the
			// edited flag.
			return dive;
		}

		// The edited flag makes later calls to recalculate keep this value instead of the rule's.
		dive.setDd(dd);
		dive.setDdEdited(true);
		
		// A done dive gets its result recomputed, with the SyncroDive for synchro events so that
		// it is persisted too; an undone dive has only its new DD stored, with sum and result left
		// as they were.
		if (dive.isDone()) {
			SyncroDive sdive = null;
			if (event.isSyncro()) {
				sdive = getSyncroDive(dive);
			}	
			dive = recalculateResult(dive, sdive, event, diver, rules);
			
			logDiveChange(event, diver, dive, null, "DD:" + text);
		} else {
            logDiveChange(event, diver, dive, null, "DD:" + text);

			cc.addCompetitionDataEvent(new DivesChangedEvent(diver));
		
			em.update(dive);
		}

        return dive;
    }


    /**
     * Copy all dive data from another dive.
     */
    public Dive setDive(Dive dive, Event event, Diver diver, Dive other) {
        // Copies into the locked dive; other is read as passed, without being locked.
        event = em.lock(Event.class, event.getPk());
        if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
        if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
        // copy dive data.
		dive.setDive(other);

		// copy syncro dive
		SyncroDive sdive;
		// For synchro events the other dive's SyncroDive is copied too; getSyncroDive throws if
		// either dive lacks one.
		if (event.isSyncro()) {
			sdive = getSyncroDive(dive);
			sdive.setDive(getSyncroDive(other));
		} else {
			sdive = null;
		}

		// if NOT done:
		if (!dive.isDone()) {
            // The undone branch logs with the SyncroDive, whereas the done branch logs through the
            // single-dive format.
            logDiveChange(event, diver, dive, sdive, "copy");

			// update dive.
			cc.addCompetitionDataEvent(new DivesChangedEvent(diver));
			
	        if (sdive != null) {
				em.update(sdive);
			}
			em.update(dive);
			
			return dive;
		}

		// if done: recalculate Result.
		dive = recalculateResult(dive, sdive, event, diver, event.getSeriesRules(cc));

		logDiveChange(event, diver, dive, null, "copy");

		return dive;
    }


	// /////////////////////////////////////////////////////////////////////
	// Participation

    /**
     * Set who participated in calculating the dive.
     */
    public Dive setDivePtcpn(Dive dive, Diver diver, int ptcpn) {
		// Locks only the dive; diver serves just to build the change event, and the value is
		// stored as given.
		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }

		dive.setPtcpn(ptcpn);
		
		em.update(dive);

		cc.addCompetitionDataEvent(new DivesChangedEvent(diver));

		return dive;
    }


    /**
     * Set who participated in syncro dive.
     */
	public Dive setDivePtcpn(Dive dive, Diver diver, int ptcpn1, int ptcpn2) {
		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }

		// Both part values are stored on the main dive, not on the SyncroDive.
		dive.setPtcpns(ptcpn1, ptcpn2);

		em.update(dive);

		cc.addCompetitionDataEvent(new DivesChangedEvent(diver));

		return dive;
	}


	// /////////////////////////////////////////////////////////////////////
	// syncro boards

    /**
     * Set syncro Board #1.
     */
    public Dive setBoard1(Dive dive, Diver diver, String text) {
		// "A" stores 0; any other text, null included, stores 1. Only the dive is locked; the
		// SyncroDive is read and persisted without a lock.
		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }

		SyncroDive sdive = getSyncroDive(dive);
		if ("A".equals(text)) {
			sdive.setBoard1(0);
		} else {
			sdive.setBoard1(1);
		}

		em.update(sdive);
		cc.addCompetitionDataEvent(new DivesChangedEvent(diver));

		return dive;
    }


    /**
     * Set syncro Board #2.
     */
    public Dive setBoard2(Dive dive, Diver diver, String text) {
		// Same mapping as setBoard1, applied to the second diver's board.
		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }

		SyncroDive sdive = getSyncroDive(dive);
		if ("A".equals(text)) {
			sdive.setBoard2(0);
		} else {
			sdive.setBoard2(1);
		}

		em.update(sdive);
		cc.addCompetitionDataEvent(new DivesChangedEvent(diver));

		return dive;
    }


	// /////////////////////////////////////////////////////////////////////
	// awards
	
    /**
     * Set all awards.
     */
    public Dive setAwards(Dive dive, Event event, Diver diver, int[] awards, int maxAward, int penalty, boolean done) {
		// Awards, done flag, maximum and penalty are stored together, and recalculateResult always
		// runs, so passing done as false zeroes sum and result.
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
		dive.setAwards(awards, done);
		dive.setAwMaxAward(maxAward);
		dive.setAwPenalty(penalty);

		return recalculateResult(dive, null, event, diver, event.getSeriesRules(cc));
    }


	/**
	 * Set all awards for both parts of the dive.
	 */
	public Dive setSyncroAwards(Dive dive, SyncroDive sdive, Event event, Diver diver, int[] awards, int maxAward, int penalty, int maxAward2, int penalty2, int maxAwardS, int penaltyS, boolean done) {
		// The SyncroDive argument is used as given, neither reloaded nor locked; recalculateResult
		// persists its four new values along with the dive.
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
        dive.setAwards(awards, done);
		dive.setAwMaxAward(maxAward);
		dive.setAwPenalty(penalty);

		sdive.setAwMaxAward2(maxAward2);
		sdive.setAwPenalty2(penalty2);
		sdive.setAwMaxAwardS(maxAwardS);
		sdive.setAwPenaltyS(penaltyS);

		return recalculateResult(dive, sdive, event, diver, event.getSeriesRules(cc));
    }
	
	
	// /////////////////////////////////////////////////////////////////////
	// export
	
	
	public void export(Element parent, Dive dive, Event event) {
		// Dives whose status does not count as a dive are skipped; the number is written 1-based,
		// so stored number 0 is exported as "1".
		DiveStatus status = getDiveStatus(dive, event);

		if (!status.isDive()) {
			return;
		}
		
		Element elem = DivingXML.appendElement(parent, "dive");

		elem.setAttribute("number", Integer.toString(dive.getNumber() + 1));
		elem.setAttribute("diver", "A");
		elem.setAttribute("dive", getDiveString(event, dive));
		elem.setAttribute("height", dive.getDiveHeight().toString('.'));
		elem.setAttribute("dd", DD.toString(dive.getDd(), '.'));

		
		// A synchro dive produces a second element with diver "B", the second part's string and
		// height, and the same number.
		if (event.isSyncro()) {
			SyncroDive sdive = getSyncroDive(dive);

			elem = DivingXML.appendElement(parent, "dive");

			elem.setAttribute("number", Integer.toString(dive.getNumber() + 1));
			elem.setAttribute("diver", "B");
			elem.setAttribute("dive", getSyncroDiveString(event, dive));
			elem.setAttribute("height", sdive.getDiveHeight().toString('.'));
			elem.setAttribute("dd", DD.toString(dive.getDd(), '.'));
		}
	}


	public void exportResults(Element parent, Dive dive, Event event) {
		// Undone dives are skipped. The sum goes through ResultNum.sumToResult before formatting,
		// while result and total are formatted directly.
		if (!dive.isDone()) {
			return;
		}

		Element elem = DivingXML.appendElement(parent, "dive");

		elem.setAttribute("number", Integer.toString(dive.getNumber() + 1));

		elem.setAttribute("sum", ResultNum.toString(ResultNum.sumToResult(dive.getSum()), '.'));
		elem.setAttribute("result", ResultNum.toString(dive.getResult(), '.'));
		elem.setAttribute("total", ResultNum.toString(dive.getTotal(), '.'));

		Element awardsElem = DivingXML.appendElement(elem, "awards");
		
		int[] awards = dive.getAwards();
		for (int i = 0; i < awards.length; i++) {
			// Missing awards (255) are left out; judge numbers are 1-based, so index 0 becomes
			// judge "1".
			if (awards[i] != 255) {
				Element awardElem = DivingXML.appendElement(awardsElem, "award");
				
				awardElem.setAttribute("judge", Integer.toString(i + 1));
				awardElem.setAttribute("award", Award.toString(awards[i], '.'));
			}
		}
		
		// A penalty element appears only for a non-zero penalty, position "A" for the main dive
		// and "B" for the SyncroDive's second penalty.
		if (dive.getAwPenalty() != 0) {
			Element penElem = DivingXML.appendElement(awardsElem, "penalty");

			penElem.setAttribute("position", "A");
			penElem.setAttribute("award", Award.toString(dive.getAwPenalty(), '.'));
		}

		SyncroDive sdive;
		if (event.isSyncro()) {
			sdive = getSyncroDive(dive);
			if (sdive.getAwPenalty2() != 0) {
				Element penElem = DivingXML.appendElement(awardsElem, "penalty");
				penElem.setAttribute("position", "B");
				penElem.setAttribute("award", Award.toString(sdive.getAwPenalty2(), '.'));
			}
		} else {
			sdive = null;
		}

		// A maximum element is written only when the maximum is neither 20 nor 0; a 0 maximum
		// produces a failed element further down instead. Example: 20 writes neither, 12 writes
		// maximum 12, 0 writes failed.
		if (dive.getAwMaxAward() != 20 && dive.getAwMaxAward() != 0) {
			Element penElem = DivingXML.appendElement(awardsElem, "maximum");
			penElem.setAttribute("position", "A");
			penElem.setAttribute("award", Award.toString(dive.getAwMaxAward(), '.'));
		}

		if (sdive != null && sdive.getAwMaxAward2() != 20 && sdive.getAwMaxAward2() != 0) {
			Element penElem = DivingXML.appendElement(awardsElem, "maximum");
			penElem.setAttribute("position", "B");
			penElem.setAttribute("award", Award.toString(sdive.getAwMaxAward2(), '.'));
		}

		if (dive.getAwMaxAward() == 0) {
			Element penElem = DivingXML.appendElement(awardsElem, "failed");
			penElem.setAttribute("failed", "true");
			penElem.setAttribute("position", "A");
		}
		
		if (sdive != null && sdive.getAwMaxAward2() == 0) {
			Element penElem = DivingXML.appendElement(awardsElem, "failed");
			penElem.setAttribute("failed", "true");
			penElem.setAttribute("position", "B");
		}		
	}
	

	/**
	 * Copies only the main dive. It logs before the done check and, for a done dive, logs again
	 * after recalculateResult has replaced sum and result.
	 */
	public Dive setDiveFromOther(Dive dive, Event event, Diver diver, Dive other) {
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }

        dive.setDive(other);

		logDiveChange(event, diver, dive, null, "copy");
		
		if (!dive.isDone()) {
			em.update(dive);

			cc.addCompetitionDataEvent(new DivesChangedEvent(diver));

			return dive;
		}
 
		dive = recalculateResult(dive, null, event, diver, event.getSeriesRules(cc));

		logDiveChange(event, diver, dive, null, "copy");

		return dive;
	}


	/**
	 * Both rows are copied from the given sources; an undone dive is persisted with both rows and
	 * the change event, but no log line.
	 */
	public Dive setSyncroDiveFromOther(Dive dive, Event event, Diver diver, Dive other, SyncroDive osdive) {
		event = em.lock(Event.class, event.getPk());
		if (event == null) {
            return null;
        }

		diver = em.lock(Diver.class, diver.getPk());
		if (diver == null) {
            return null;
        }

		dive = em.lock(Dive.class, dive.getPk());
		if (dive == null) {
            return null;
        }
		
        SyncroDive sdive = getSyncroDive(dive);
        dive.setDive(other);
        sdive.setDive(osdive);

		if (!dive.isDone()) {
			em.update(dive);
			em.update(sdive);

			cc.addCompetitionDataEvent(new DivesChangedEvent(diver));

			return dive;
		}
		
		dive = recalculateResult(dive, sdive, event, diver, event.getSeriesRules(cc));
		
		logDiveChange(event, diver, dive, sdive, "copy");
		
		return dive;
	}


	private void logDiveChange(Event event, Diver diver, Dive dive, SyncroDive sdive, String input) {
		// Nothing is written unless logging is on and the dive is done or has a DD. The single
		// format is event:diver:list:number:=input=>dive;height;DD;result, with "-" as the result
		// of an undone dive; the synchro format also adds the second dive's string and height.
		if (logChanges && dive != null && (dive.isDone() || dive.hasDd())) {
            if (sdive == null) {
                logger.log(cc.getChangeLogLevel(),
                           event.getPk() + ":" +
                           diver.getPk() + ":" +
                           dive.getDivelistPk() + ":" +
                           dive.getNumber() + ":=" +
                           input + "=>" +
                           getDiveString(event, dive) + ";" +
                           dive.getHeightString() + ";" +
                           dive.getDDString() + ";" +
                           (dive.isDone() ? ResultNum.toString(dive.getResult(), '.') : "-"));
            } else {
                logger.log(cc.getChangeLogLevel(),
                           event.getPk() + ":" +
                           diver.getPk() + ":" +
                           dive.getDivelistPk() + ":" +
                           dive.getNumber() + "=>" +
                           input + ":" +
                           getDiveString(event, dive) + ";" +
                           dive.getHeightString() + ":" +
                           getSyncroDiveString(event, dive) + ";" +
                           sdive.getHeightString() + ";" +
                           dive.getDDString() + ";" +
                           (dive.isDone() ? ResultNum.toString(dive.getResult(), '.') : "-"));
            }
        }
	}
	
	
	public boolean getLogChanges() {
		return logChanges;
	}
	
	
	/**
	 * Read at each call of logDiveChange, so switching it takes effect on the next change.
	 */
	public void setLogChanges(boolean logChanges) {
		this.logChanges = logChanges;
	}
	

	public boolean getLogResults() {
		return logResults;
	}
	

	public void setLogResults(boolean logResults) {
		this.logResults = logResults;
	}
	
}
