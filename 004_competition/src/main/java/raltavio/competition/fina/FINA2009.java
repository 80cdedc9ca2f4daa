/*
 * Scores and validates diving competition entries through static helpers. calculateDD adds six
 * table lookups chosen by height, direction, position, somersault count and twist count, and
 * returns null for any combination it rejects. combineSynchroDD averages two such values.
 * checkJudges checks panel size and judge types from the Event. calculateEffectiveAwards caps
 * awards and applies penalties, and calculateSum and calculateSynchroResults drop the highest and
 * lowest awards of each judge group before summing. checkSyncroDiveList and the DiveValidator
 * classes walk a dive list, tracking seen dives, covered groups and a running DD total, and report
 * the first rule broken.
 */
package raltavio.competition.fina;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.Award;
import raltavio.competition.AwardSum;
import raltavio.competition.DD;
import raltavio.competition.Dive;
import raltavio.competition.DiveNumber;
import raltavio.competition.Event;
import raltavio.competition.Height;
import raltavio.competition.Result;
import raltavio.competition.Ruleset;
import raltavio.competition.Series;
import raltavio.competition.SyncroDive;

import java.util.HashSet;
import java.util.Set;

public class FINA2009 {
	/**
	 * Every table below marks unusable cells with INVALID. calculate returns null if any cell it
	 * selects holds that sentinel, so Integer.MIN_VALUE never reaches the sum.
	 */
	private static final class DDImpl {
		private static final int INVALID = Integer.MIN_VALUE;

	    /**
	     * Row is chosen by height: 1 and 5 use row 0, 3 and 7 use row 1, and the rest use row 2.
	     * Column is the somersault count 0..9, so 8 somersaults always select INVALID.
	     */
	    private static final int[][] A = {
	    	{ 9, 11, 12, 16, 20, 24, 27,     30, INVALID,      0},
	    	{10, 13, 13, 15, 18, 22, 23,     28, INVALID,     35},
	    	{10, 13, 14, 15, 19, 21, 25,     27, INVALID,     35},
	    };
		
		/**
		 * Row follows position in the order straight, pike, tuck, free. Column is a base
		 * (direction digit minus one, or 4 for armstand) plus a band offset of 0, 5, 10, 15 or 20
		 * from the somersault count, giving 25 columns. Example: direction digit 2, pike, 3
		 * somersaults gives column 1+5=6 and value B[1][6]=3.
		 */
		private static final int B[][] = {
	    	{ 3,  3,  3,  1,  4,  4,  5,  6,  8,  5,  6,  7,  6, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID},
	    	{ 2,  2,  2, -2,  3,  1,  3,  3,  3,  3,  2,  3,  2,       5,       0,       3,       3,       3,       6,       4,       4,       4,       6,       7, INVALID},
	    	{ 1,  1,  1, -3,  1,  0,  0,  0,  1,  0,  0,  1,  0,       2,       1,       0,       0,       0,       3,       2,       0,       1,       3,       4, INVALID},
	    	{ 1,  1,  1, -1,  0,  0, -1, -1,  2,  0,  0, -1, -2,       4,       0,       0,       0,       0, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID},
	    };

		/**
		 * Indexed with the same column as B. It is read only for flying dives that are neither
		 * straight nor free.
		 */
		private static final int F[] = { 2, 1,1, 4, INVALID, 2,2,2, 5, INVALID, 3,3,3,7, INVALID, 4, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID, INVALID };

		/**
		 * Rows 0..3 are direction digit minus one, row 4 is armstand front and row 5 is any other
		 * armstand. Columns come from twist count and somersault band, and 6 to 9 twists map to
		 * columns 10 to 13, which are INVALID for armstand rows.
		 */
		private static final int C[][] = {
	    	{4, 4, 4, 4, 6, 8, 8, 10, 12, 12, 15, 16, 19, 20},
	    	{2, 4, 0, 0, 4, 8, 6,  8, 12, 10, 14, 17, 18, 21},
	    	{2, 4, 0, 0, 4, 8, 6,  8, 12, 10, 14, 17, 18, 21},
	    	{2, 4, 2, 4, 4, 8, 8,  8, 12, 12, 15, 16, 19, 20},
	    	{4, 5, 5, 4, 12, 13, 13, 15, 17, 17, INVALID, INVALID, INVALID, INVALID},
	    	{4, 5, 5, 5, 12, 13, 13, 13, 17, 17, INVALID, INVALID, INVALID, INVALID},
	    };
		
		/**
		 * Row is chosen by height: 10 uses row 2, 3 and 7 use row 1, and the rest use row 0.
		 * Columns come in pairs per direction, and the second column of a pair applies above a
		 * somersault threshold.
		 */
		private static final int[][] D = {
			{ 0, 5, 2, 5, 3, 5, 6, 5},
			{ 0, 3, 2, 3, 3, 3, 3, 3},
			{ 0, 2, 2, 2, 3, 2, 3, 2},
		};
		
		// pairs for front, back and other directions; the second of each pair applies to more somersaults
		private static final int[] D_ARMSTAND = { 2, 4, 2, 4, 3, 5};

		/**
		 * Column is the somersault count. Row 1 serves back, reverse and armstand front dives, and
		 * row 0 serves all others. Only untwisted dives read it.
		 */
		private static final int E[][] = {
			{ 0,0, 1, 0, 2, 0, 2, 0, INVALID, 0 },
			{ 0,1, 0, 2, 0, 3, 0, 4, INVALID, 4 },
		};
		
		
		/**
		 * First rejects unsupported combinations with null, then derives components A, B, C, D, E
		 * and F from the tables, sums them, and splits the sum into its quotient and remainder by
		 * ten.
		 */
		public static DD calculate(DiveNumber dive, Height height) {
			if (dive == null || height == null)
				return null;
			
			// Heights above 10 have no table row.
			if (height.isHigherThan(Height.HEIGHT_10))
				return null;
			
			DiveNumber.Direction direction = dive.getDirection();
			DiveNumber.Position position = dive.getPosition();
			// Position THREE is rejected outright.
			if (position == DiveNumber.Position.THREE)
				return null;

			int somersaults = dive.getSomersaults();
			int twists = dive.getTwists();
			// Together with A's ten columns, this keeps the somersault index in range.
			if (somersaults > 9)
				return null;
			
			// These checks reject combinations of twist, free position, armstand and somersault
			// count before any table is read.
			if (!dive.isTwisted() && dive.isFree())
				return null;
			
			if (!dive.isArmstand() && dive.isTwisted() && dive.isFree() && somersaults == 1)
				return null;
			
			if (!dive.isArmstand() && dive.isTwisted() && !dive.isFree() && (somersaults == 2 || somersaults == 3))
				return null;
			
			if (!dive.isArmstand() && dive.isTwisted() && somersaults >= 4 && !dive.isPike() && !dive.isTuck())
				return null;
			
			if (dive.isArmstand() && dive.isTwisted() && twists > 1 && somersaults >= 2 && somersaults <= 4 && !dive.isFree())
				return null;
			
			// Armstand dives are accepted only at heights other than 1 and 3.
			if (dive.isArmstand() && (height == Height.HEIGHT_1 || height == Height.HEIGHT_3))
				return null;
			
			int A_;
			if (height == Height.HEIGHT_1 || height == Height.HEIGHT_5)
				A_ = A[0][somersaults];
			else if (height == Height.HEIGHT_3 || height == Height.HEIGHT_7)
				A_ = A[1][somersaults];
			else
				A_ = A[2][somersaults];
			
			int Bindex;
			// Example: a non-armstand dive with direction digit 3 gets base 2, and with 5
			// somersaults its column becomes 12.
			if (dive.isArmstand())
				Bindex = 4;
			else
				Bindex = direction.digit - 1;

			// Bands: 0 to 2 somersaults add 0, 3 to 4 add 5, 5 adds 10, 6 to 8 add 15, and 9 adds
			// 20.
			if (somersaults == 9)
				Bindex += 20;
			else if (somersaults >= 6)
				Bindex += 15;
			else if (somersaults == 5)
				Bindex += 10;
			else if (somersaults >= 3)
				Bindex += 5;
			
			int B;
			// A dive matching none of the four positions contributes 0 instead of a table value.
			if (dive.isStraight())
				B = DDImpl.B[0][Bindex];
			else if (dive.isPike())
				B = DDImpl.B[1][Bindex];
			else if (dive.isTuck())
				B = DDImpl.B[2][Bindex];
			else if (dive.isFree())
				B = DDImpl.B[3][Bindex];
			else
				B = 0;

			int F_;
			if (dive.isFlying() && !dive.isStraight() && !dive.isFree())
				F_ = F[Bindex];
			else
				F_ = 0;
			
			int C_;
			// Untwisted dives add nothing. The listed twist and somersault pairings are forced to
			// INVALID, so the whole dive is rejected.
			if (!dive.isTwisted())
				C_ = 0;
			else if (somersaults == 0 && twists == 1)
				C_ = INVALID;
			else if (somersaults > 7 && twists == 1)
				C_ = INVALID;
			else if (somersaults > 5 && twists == 3)
				C_ = INVALID;
			else if (somersaults > 5 && twists == 5)
				C_ = INVALID;
			else {
				int cindex1, cindex2;
				
				if (dive.isArmstand()) {
					if (dive.isFront())
						cindex1 = 4;
					else // back/facing
						cindex1 = 5;
				} else {
					cindex1 = direction.digit - 1;
				}

				// Example: 3 twists with 5 somersaults selects column 6, and for direction digit 1
				// that reads C[0][6]=8.
				if (twists == 1) {
					if (somersaults <= 2)
						cindex2 = 0;
					else if (somersaults <= 4)
						cindex2 = 1;
					else if (somersaults == 5)
						cindex2 = 2;
					else // 6 - 9
						cindex2 = 3;
				} else if (twists == 2) {
					cindex2 = 4;
				} else if (twists == 3) {
					if (somersaults <= 4)
						cindex2 = 5;
					else
						cindex2 = 6;
				} else if (twists == 4) {
					cindex2 = 7;
				} else if (twists == 5) {
					if (somersaults <= 4)
						cindex2 = 8;
					else
						cindex2 = 9;
				} else {
					// Maps 6, 7, 8 and 9 twists to columns 10, 11, 12 and 13.
					cindex2 = 10 + (twists - 6);
				}
				
				C_ = C[cindex1][cindex2];
			}
			
			int D_;
			
			// Armstand dives use the pairs in D_ARMSTAND instead of D, and twisted armstand dives
			// add 0.
			if (dive.isArmstand()) {
				if (dive.isTwisted()) {
					D_ = 0;
				} else {
					if (dive.isFront()) {
						if (somersaults < 5)
							D_ = D_ARMSTAND[0];
						else
							D_ = D_ARMSTAND[1];
					} else if (dive.isBack()) { // back facing
						if (somersaults < 2)
							D_ = D_ARMSTAND[2];
						else
							D_ = D_ARMSTAND[3];
					} else {
						if (somersaults < 2)
							D_ = D_ARMSTAND[4];
						else
							D_ = D_ARMSTAND[5];
					}
				}
			} else {
				int dindex1;
				if (height == Height.HEIGHT_10)
					dindex1 = 2;
				else if (height == Height.HEIGHT_7 || height == Height.HEIGHT_3)
					dindex1 = 1;
				else
					dindex1 = 0;
				
				int dindex2;
				// The somersault threshold for the second column differs by direction: 8 for
				// front, 7 for back and reverse, and 3 otherwise.
				if (dive.isFront()) {
					if (somersaults < 8)
						dindex2 = 0;
					else
						dindex2 = 1;
				} else if (dive.isBack()) {
					if (somersaults < 7)
						dindex2 = 2;
					else
						dindex2 = 3;
				} else if (dive.isReverse()) {
					if (somersaults < 7)
						dindex2 = 4;
					else
						dindex2 = 5;
				} else {
					if (somersaults < 3)
						dindex2 = 6;
					else
						dindex2 = 7;
				}
				
				D_ = D[dindex1][dindex2];
			}
			
			int E_;
			if (dive.isTwisted())
				E_ = 0;
			else if (dive.isArmstand())
				if(dive.isFront())
					E_ = E[1][somersaults];
				else
					E_ = E[0][somersaults];
			else if (dive.isBack() || dive.isReverse())
				E_ = E[1][somersaults];
			else
				E_ = E[0][somersaults];
			
			// Without this check the sentinel would be summed into a large negative value instead
			// of rejecting the dive.
			if (A_ == INVALID || B == INVALID || C_ == INVALID || D_ == INVALID || E_ == INVALID || F_ == INVALID)
				return null;
			
			// Example: front, height 1, pike, 1 somersault, untwisted, not flying gives A=11, B=2,
			// C=0, D=0, E=0, F=0. The sum is 13, so the result is DD(1, 3).
			int dd = A_ + B + C_ + D_ + E_ + F_;
		
			return new DD(dd / 10, (dd % 10));
		}
	}	
	
	public static DD calculateDD(DiveNumber dive, Height height) {
		return DDImpl.calculate(dive, height);
	}
	
	/**
	 * Returns null if either input is null. Otherwise it adds both getValue results and halves the
	 * sum.
	 */
	public static DD combineSynchroDD(DD syncroDive, DD singleDive) {
		if (syncroDive == null || singleDive == null)
			return null;
		
		int v = syncroDive.getValue() + singleDive.getValue();
		// average, rounding up
		if ((v & 0x01) == 0) {
			v = v >> 1;
		} else {
			v = (v >> 1) + 1;
		}
		
		return new DD(v / 10, v % 10);
	}

	/**
	 * For panelled events both counts must match; otherwise techCount2 is ignored. Synchro panels
	 * need 7, 9 or 11 judges, counted by type over the first techCount1 positions: 11 needs
	 * exactly 5 SYNCRO with equal A and B counts, and 7 or 9 need exactly 2 A and 2 B. Individual
	 * panels need 3, 5 or 7 judges.
	 */
	public static boolean checkJudges(Event event, boolean panelled, int techCount1, int techCount2) {
		if (panelled) {
			if (techCount1 != techCount2)
				return false;
		}

		if (event.isSyncro()) {
			if (techCount1 != 7 && techCount1 != 9 && techCount1 != 11)
				return false;
	
			int technicalA = 0;
			int technicalB = 0;
			int syncro = 0;
			
			for (int i = 0; i < techCount1; ++i) {
				switch (event.getJudgeType(i)) {
				case SYNCRO: syncro++; break;
				case A: technicalA++; break;
				case B: technicalB++; break;
				default: break;
				}
			}
			
			if (techCount1 == 11) {
				return syncro == 5 && technicalA == technicalB;
			} else {
				return technicalA == 2 && technicalB == 2;
			}
		} else {
			return techCount1 == 3 || techCount1 == 5 || techCount1 == 7;
		}
	}
	
	/**
	 * Clamps the award to max first, then subtracts the penalty. A penalty equal to or above the
	 * clamped award yields ZERO rather than a negative value.
	 */
	private static Award capAward(Award a, Award max, Award penalty) {
		if (a.compareTo(max) > 0) {
			a = max;
		}

		if (!penalty.isZero()) {
			if (a.compareTo(penalty) > 0) {
				a = a.substract(penalty);
			} else {
				a = Award.ZERO;
			}
		}
		
		return a;
	}
	
	/**
	 * Returns an array as long as the dive's awards, and null entries stay null. For synchro
	 * events the dive must be a SyncroDive, and each judge type uses its own maximum and penalty.
	 */
	public static Award[] calculateEffectiveAwards(Event event, Dive dive) {
		Award[] awards = dive.getAwards();
		Award[] rv = new Award[awards.length];

		if (event.isSyncro()) {
			Award max1 = dive.getMaxAward();
			Award penalty1 = dive.getPenalty();
			Award max2 = ((SyncroDive)dive).getMaxAward2();
			Award penalty2 = ((SyncroDive)dive).getPenalty2();
			Award maxS = ((SyncroDive)dive).getSyncroMaxAward();
			Award penaltyS = ((SyncroDive)dive).getSyncroPenalty();
			
			// A flag stays true only while every non-null award of its type equals ZERO. It also
			// stays true when that type has no non-null award.
			boolean zero_s = true, zero_a = true, zero_b = true;

			for (int i = 0; i < awards.length; ++i) {
				Award a = awards[i];
				if (a == null) {
					continue;
				}
				
				Award max, penalty;
				switch (event.getJudgeType(i)) {
				case SYNCRO: max = maxS; penalty = penaltyS; break;
				case A: max = max1; penalty = penalty1; break;
				case B: max = max2; penalty = penalty2; break;
				// Every judge position with an award must be SYNCRO, A or B.
				default: throw new IllegalArgumentException();
				}

				switch (event.getJudgeType(i)) {
				// The raw award is compared here, before capping and penalty.
				case SYNCRO: zero_s &= a.equals(Award.ZERO); break;
				case A: zero_a &= a.equals(Award.ZERO); break;
				case B: zero_b &= a.equals(Award.ZERO); break;
				default: break;
				}

				rv[i] = capAward(a, max, penalty);
			}
			
			// If any judge group gave only zeros, every non-null effective award is set to ZERO.
			if (zero_s || zero_a || zero_b) {
				for (int i = 0; i < awards.length; ++i) {
					if (rv[i] != null)
						rv[i] = Award.ZERO;
				}
			}
		} else {
			Award max = dive.getMaxAward();
			Award penalty = dive.getPenalty();
			
			for (int i = 0; i < awards.length; ++i) {
				Award a = awards[i];
				if (a == null) {
					continue;
				}
				
				rv[i] = capAward(a, max, penalty);
			}
		}
		
		return rv;
	}
	
	/**
	 * Drops extreme awards by index and adds the rest into one sum. Award counts other than the
	 * cases handled below add nothing.
	 */
	public static Result calculateSum(Event event, Award[] awards, int awardCount, boolean sumAllFor3) {
		AwardSum summer = new AwardSum();
		
		if (event.isSyncro()) {
			if (awardCount == 11) {
				// Sized for the 3 A, 3 B and 5 SYNCRO split that an 11-judge synchro panel uses.
				Award[] techA = new Award[3];
				Award[] techB = new Award[3];
				Award[] syncro = new Award[5];
				
				int tai = 0, tbi = 0, si = 0;
				for (int i = 0; i < awardCount; ++i) {
					switch (event.getJudgeType(i)) {
					case SYNCRO: syncro[si++] = awards[i]; break;
					case A: techA[tai++] = awards[i]; break;
					case B: techB[tbi++] = awards[i]; break;
					default: break;
					}
				}
				
				// Only the awards between the highest and the lowest of each group are added, so
				// one of three A awards and one of three B awards remain.
				int maxA = Award.findMaximum(techA, 3);
				int minA = Award.findMinimum(techA, 3);
				for (int i = 0; i < 3; ++i) {
					if (i != maxA && i != minA && techA[i] != null) {
						summer.add(techA[i]);
					}
				}
				
				int maxB = Award.findMaximum(techB, 3);
				int minB = Award.findMinimum(techB, 3);
				for (int i = 0; i < 3; ++i) {
					if (i != maxB && i != minB && techB[i] != null) {
						summer.add(techB[i]);
					}
				}

				int maxS = Award.findMaximum(syncro, 5);
				int minS = Award.findMinimum(syncro, 5);
				for (int i = 0; i < syncro.length; ++i) {
					if (i != maxS && i != minS && syncro[i] != null) {
						summer.add(syncro[i]);
					}
				}
			} else {
				// Every non-SYNCRO judge goes into tech, which holds the four technical awards
				// that checkJudges requires for 7 or 9 judges.
				Award[] tech = new Award[4];
				Award[] syncro = new Award[awardCount - 4];
				
				int ti = 0, si = 0;
				for (int i = 0; i < awardCount; ++i) {
					switch (event.getJudgeType(i)) {
					case SYNCRO: syncro[si++] = awards[i]; break;
					default: tech[ti++] = awards[i]; break;
					}
				}
				
				int maxT = Award.findMaximum(tech, 4);
				int minT = Award.findMinimum(tech, 4);
				for (int i = 0; i < 4; ++i) {
					if (i != maxT && i != minT && tech[i] != null) {
						summer.add(tech[i]);
					}
				}

				int maxS;
				int minS;
				
				// With 7 judges the three synchro awards are all summed; -1 matches no index.
				if (awardCount == 7) {
					minS = maxS = -1;
				} else {
					maxS = Award.findMaximum(syncro, 5);
					minS = Award.findMinimum(syncro, 5);
				}
				
				for (int i = 0; i < syncro.length; ++i) {
					if (i != maxS && i != minS && syncro[i] != null) {
						summer.add(syncro[i]);
					}
				}
			}
		} else {
			// With sumAllFor3 all three awards count; otherwise only the middle one does.
			if (awardCount == 3) {
				if (sumAllFor3) {
					for (int i = 0; i < 3; ++i) {
						if (awards[i] != null) {
							summer.add(awards[i]);
						}
					}
				} else {
					int max = Award.findMaximum(awards, 3);
					int low = Award.findMinimum(awards, 3);
					for (int i = 0; i < 3; ++i) {
						if (i != max && i != low && awards[i] != null) {
							summer.add(awards[i]);
						}
					}
				}
			} else if (awardCount == 5) {
				int max = Award.findMaximum(awards, awardCount);
				int low = Award.findMinimum(awards, awardCount);
				for (int i = 0; i < awardCount; ++i) {
					if (i != max && i != low && awards[i] != null) {
						summer.add(awards[i]);
					}
				}
			} else if (awardCount == 7) {
				int max1 = Award.findMaximum(awards, awardCount);
				int low1 = Award.findMinimum(awards, awardCount);
				// The second search excludes the indexes already chosen, so the two highest and
				// two lowest are dropped and the middle three of seven are summed.
				int max2 = Award.findMaximum(awards, awardCount, new int[] { max1, low1 });
				int low2 = Award.findMinimum(awards, awardCount, new int[] { max1, low1 });
				for (int i = 0; i < awardCount; ++i) {
					if (i != max1 && i != low1 && i != max2 && i != low2 && awards[i] != null) {
						summer.add(awards[i]);
					}
				}
			}
		}
		
		return summer.toResult(true);
	}
	
	/**
	 * Returns tech A, tech B and synchro sums in that order, each multiplied by dd. With 11 judges
	 * every group drops its extremes; otherwise A and B awards are added whole and only the
	 * synchro awards drop theirs.
	 */
	public static Result[] calculateSynchroResults(Event event, Award[] awards, int awardCount, DD dd) {
		AwardSum techA = new AwardSum();
		AwardSum techB = new AwardSum();
		AwardSum syncro = new AwardSum();
		
		// Holds at most five synchro awards, the largest count the panel layouts above use.
		Award[] syncroAwards = new Award[5];
		
		if (awardCount == 11) {
			Award[] techAAwards = new Award[3];
			Award[] techBAwards = new Award[3];
			
			int ta = 0, tb = 0, s = 0;
			for (int i = 0; i < awardCount; ++i) {
				switch (event.getJudgeType(i)) {
				case SYNCRO: syncroAwards[s++] = awards[i]; break;
				case A: techAAwards[ta++] = awards[i]; break;
				case B: techBAwards[tb++] = awards[i]; break;
				default: break;
				}
			}
			
			techA.add(techAAwards, 3,
					Award.findMaximum(techAAwards, 3),
					Award.findMinimum(techAAwards, 3));
			techB.add(techBAwards, 3,
					Award.findMaximum(techBAwards, 3),
					Award.findMinimum(techBAwards, 3));
			syncro.add(syncroAwards, 5,
					Award.findMaximum(syncroAwards, 5),
					Award.findMinimum(syncroAwards, 5));
		} else {
			int scount = 0;
			for (int i = 0; i < awardCount; ++i) {
				switch (event.getJudgeType(i)) {
				case SYNCRO: syncroAwards[scount++] = awards[i]; break;
				case A: techA.add(awards[i]); break;
				case B: techB.add(awards[i]); break;
				default: break;
				}
			}
			
			syncro.add(syncroAwards, scount,
					Award.findMaximum(syncroAwards, scount),
					Award.findMinimum(syncroAwards, scount));
		}
		
		return new Result[]{
			techA.toResult(true).multiply(dd),
			techB.toResult(true).multiply(dd),
			syncro.toResult(true).multiply(dd),
		};
	}

	/**
	 * The first required5 dives count as limited. A new validator is created per call because
	 * DiveValidator keeps state across the list.
	 */
	public static Ruleset.DiverCheckResult checkDiveList(Dive[] dives, int required5, int required0, int minimumGroupCount, DD ddLimit, Series.Height height, Height maxH) {
		return AbstractRuleset.checkDiveList(dives, required5 + required0, new DiveValidator(required5, required0, minimumGroupCount, ddLimit, height, maxH));
	}

	/**
	 * Walks the list once and stops at the first rule broken, reporting position plus one. The
	 * count and group checks run only after every dive has passed.
	 */
	public static Ruleset.DiverCheckResult checkSyncroDiveList(Dive[] dives, int requiredDiveCount, int minimumGroupCount, Series.Height height, Height maxH) {
		boolean emptySeen = false;
		boolean[] groups = new boolean[6];
		int groupCount = 0, diveCount = 0;
		Set<DiveNumber> seenDives = new HashSet<DiveNumber>();
		
		for (Dive diveBase : dives) {
			SyncroDive dive = (SyncroDive) diveBase;
			
			// Empty dives may only trail the list; a non-empty dive after an empty one fails.
			if (dive.isEmpty()) {
				emptySeen = true;
				continue;
			} else if (dive.isInvalid()) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
			} else if (emptySeen) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition(), null);
			}
			
			++diveCount;
			
			DiveNumber dive1 = dive.getDive();
			DiveNumber dive2 = dive.getDive2();

			// both dives must match
			if (!dive1.equals(dive2)) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
			}
			
			// Heights are compared by identity.
			if (dive.getHeight() != dive.getHeight2()) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
			}
			
			if (!AbstractRuleset.checkDiveHeight(dive.getHeight(),  height, maxH)) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT, dive.getPosition() + 1, null);
			}
			
			// Duplicates are detected on the full DiveNumber, including position, unlike
			// DiveValidator, which ignores position.
			if (!seenDives.add(dive1)) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_SAME_DIVE, dive.getPosition() + 1, null);
			}
			
			int group = dive1.getGroup().digit - 1;
			
			if (!dive1.isStandard()) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, dive.getPosition() + 1, null);
			}
			
			if (!groups[group]) {
				groupCount++;
				groups[group] = true;
			}
		}
		
		if (diveCount < requiredDiveCount) {
			return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_DIVES, 0, null);
		} else if (diveCount > requiredDiveCount) {
			// The reported position is the first dive beyond the required count.
			return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_TOO_MANY_DIVES, requiredDiveCount + 1, null);
		}
		
		if (groupCount < minimumGroupCount) {
			return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_GROUPS, 0, null);
		}

		return Ruleset.DiverCheckResult.OK;
	}

	/**
	 * Keeps state for one dive list: checkDive is called for each dive, then finish checks the
	 * totals. Dives at positions below limitedCount are limited, and only their DD is summed.
	 */
	public static class DiveValidator implements AbstractRuleset.DiveValidator {
		protected final Set<DiveNumber> seenDives = new HashSet<DiveNumber>();
		protected final int limitedCount, unlimitedCount, requiredGroups;
		protected final DD ddLimit;
		protected final Series.Height height;
		protected final Height maxHeight;
		
		/**
		 * These initializers call the overridable getAvailableGroupCount during construction,
		 * before any subclass fields are set, so an override must not rely on them.
		 */
		protected final boolean[] limitedGroups = new boolean[getAvailableGroupCount()];
		protected final boolean[] unlimitedGroups = new boolean[getAvailableGroupCount()];
		/**
		 * groupCount counts each group once across limited and unlimited dives.
		 */
		protected int limitedGroupCount, unlimitedGroupCount, groupCount;
		protected DD ddSum = DD.ZERO; 
		
		public DiveValidator(int limitedCount,
				int unlimitedCount, int requiredGroups, DD ddLimit, Series.Height height, Height maxHeight) {
			super();
			this.limitedCount = limitedCount;
			this.unlimitedCount = unlimitedCount;
			this.requiredGroups = requiredGroups;
			this.ddLimit = ddLimit;
			this.height = height;
			this.maxHeight = maxHeight;
		}
		
		/**
		 * @return available group count
		 */
		protected int getAvailableGroupCount() {
			return 6;
		}
		
		/**
		 * @return group count that must be present among first dives
		 */
		protected int getRequiredLimitedGroupCount() {
			return limitedCount;
		}
		
		/**
		 * @return group count that must be present among last dives
		 */
		protected int getRequiredUnlimitedGroupCount() {
			return unlimitedCount;
		}
		
		/** @return 0-based index of the group, or -1 for ruleset specific dives */
		protected int getDiveGroup(DiveNumber dn) {
			if (dn.isRulesetSpecific())
				return -1;
			return dn.getGroup().digit - 1;
		}

		@Override
		public Ruleset.DiverCheckResult checkDive(Dive d) {
			DiveNumber dn = d.getDive();
			int group = getDiveGroup(dn);
			// Ruleset-specific dives return -1 here and are rejected as an invalid list.
			if (group < 0 || group >= limitedGroups.length) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, d.getPosition() + 1, null);
			}
			
			// Counters change before the height and repeat checks below, so a dive that then fails
			// has still been counted.
			if (d.getPosition() < limitedCount) {
				if (!limitedGroups[group]) {
					limitedGroupCount++;
					limitedGroups[group] = true;
					groupCount++;
				}
				
				ddSum = ddSum.add(d.getDD());
			} else {
				if (!unlimitedGroups[group]) {
					unlimitedGroupCount++;
					unlimitedGroups[group] = true;
					// A group already counted among limited dives is not counted again.
					if (!limitedGroups[group]) {
						groupCount++;
					}
				}
			}
			
			if (!checkHeight(d)) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_WRONG_HEIGHT, d.getPosition() + 1, null);
			}
			
			if (diveSeen(dn))
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_SAME_DIVE, d.getPosition() + 1, null);
			
			return null;
		}
		
		protected boolean isPlatform(Height h) {
			switch (h) {
			case HEIGHT_5:
			case HEIGHT_7:
			case HEIGHT_10:
				return true;
			default:
				return false;
			}
		}
		
		/**
		 * The maximum height is checked first. A null series height then accepts any height within
		 * the maximum.
		 */
		protected boolean checkHeight(Dive d) {
			Height diveHeight = d.getHeight();
			if (maxHeight != null && (maxHeight.isLowerThan(diveHeight)))
				return false;
			if (height == null)
				return true;
			switch (height) {
			case ONE_METER:
				return diveHeight == Height.HEIGHT_1;
			case THREE_METERS:
				return diveHeight == Height.HEIGHT_3;
			case PLATFORM:
				return isPlatform(diveHeight);
			default:
				return true;
			}
		}
		
		/**
		 * Builds a new DiveNumber from dn with its position set to STRAIGHT, so dives that differ
		 * only in position share one set entry under DiveNumber's equality.
		 */
		protected DiveNumber getCanonicalDive(DiveNumber dn) {
			DiveNumber dn2 = new DiveNumber(dn);
			dn2.setPosition(DiveNumber.Position.STRAIGHT);
			return dn2;
		}
		
		protected boolean diveSeen(DiveNumber dn) {
			// The add fails, and this returns true, when the canonical dive is already in the set.
			return !seenDives.add(getCanonicalDive(dn));
		}

		@Override
		public Ruleset.DiverCheckResult finish() {
			// A group requirement above the possible maximum is eased. For example, a non-platform
			// list requiring 6 limited groups passes with 5.
			int maxPossibleGroups = height == Series.Height.PLATFORM? 6: 5;
			if (limitedGroupCount < getRequiredLimitedGroupCount() && limitedGroupCount < maxPossibleGroups) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_LIMITED_GROUPS, 0, null);
			}
			if (unlimitedGroupCount < getRequiredUnlimitedGroupCount() && unlimitedGroupCount < maxPossibleGroups) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_UNLIMITED_GROUPS, 0, null);
			}
			if (groupCount < requiredGroups) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_TOO_FEW_GROUPS, 0, null);
			}
			// A null ddLimit disables this check; the list fails only when ddSum is strictly
			// greater than the limit.
			if (ddLimit != null && (ddLimit.compareTo(ddSum) < 0)) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST_EXCEEDS_DD_LIMIT, 0, null);
			}
			
			return Ruleset.DiverCheckResult.OK;
		}

		public int getLimitedGroupCount() {
			return limitedGroupCount;
		}
		
		public int getUnlimitedGroupCount() {
			return unlimitedGroupCount;
		}
		
		public int getGroupCount() {
			return groupCount;
		}
		
		public DD getLimitedDivesDD() {
			return ddSum;
		}
		
		public boolean isLimited(Dive d) {
			return d.getPosition() < limitedCount;
		}		
	}
	
	/**
	 * Passes 0 as limitedCount, so every dive is unlimited and no DD is summed, and requires no
	 * unlimited groups. Both divers' dives and heights must match before the base checks run.
	 */
	public static class SyncroDiveValidator extends DiveValidator {
		public SyncroDiveValidator(int diveCount, int requiredGroups, Series.Height height, Height maxH) {
			super(0, diveCount, requiredGroups, null, height, maxH);
		}

		@Override
		protected int getRequiredUnlimitedGroupCount() {
			return 0;
		}

		@Override
		public Ruleset.DiverCheckResult checkDive(Dive d) {
			SyncroDive sdive = (SyncroDive) d;
			
			if (!sdive.getDive().equals(sdive.getDive2())) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, d.getPosition() + 1, null);
			}
			
			if (sdive.getHeight() != sdive.getHeight2()) {
				return new Ruleset.DiverCheckResult(Ruleset.DiverCheckStatus.INVALID_DIVELIST, d.getPosition() + 1, null);
			}
			
			return super.checkDive(d);
		}
	}
}
