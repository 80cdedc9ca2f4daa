/*
 * Holds judge analysis results grouped into judge sets, one per panel and synchro judge type, each
 * listing its judges and per-diver data. Per-diver data keeps a result and rank plus one JudgeData
 * slot per judge position, carrying pull counts and differences. Fields are package-private, so
 * the sets are filled elsewhere in the package; the public methods here only read and look up.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Diver;

import java.util.ArrayList;
import java.util.List;

public class JudgeAnalyse {
	public static class JudgeData {
		int result;
		int rank;
		int pullUpCount;
		int pullDownCount;
		int diffUp;
		int diffDown;
		
		public int getResult() {
			return result;
		}
		public int getRank() {
			return rank;
		}
		public int getPullUpCount() {
			return pullUpCount;
		}
		public int getPullDownCount() {
			return pullDownCount;
		}
		public int getDiffUp() {
			return diffUp;
		}
		public int getDiffDown() {
			return diffDown;
		}
	}
	public static class DiverData {
		public final Diver diver;
		final JudgeData[] judges;
		int result;
		int rank;
		DiverData(Diver diver) {
			this.diver = diver;
			// One slot per judge position across all event types; slots stay null until set, and
			// getJudgeData indexes by pos, so pos must be below EventType.getMaxJudgesAll().
			this.judges = new JudgeData[EventType.getMaxJudgesAll()];
		}
		public Diver getDiver() {
			return diver;
		}
		public int getResult() {
			return result;
		}
		public int getRank() {
			return rank;
		}
		public JudgeData getJudgeData(JudgeAssign ja) {
			return judges[ja.pos];
		}
	}
	public static class JudgeSet {
		final JudgeAssign.Panel panel;
		final SyncroJudgeType judgeType;
		private final List<JudgeAssign> judges = new ArrayList<>();
		private final List<DiverData> divers = new ArrayList<>();
		JudgeSet(JudgeAssign.Panel panel, SyncroJudgeType judgeType) {
			this.panel = panel;
			this.judgeType = judgeType;
		}
		public JudgeAssign.Panel getPanel() {
			return panel;
		}
		public SyncroJudgeType getJudgeType() {
			return judgeType;
		}
		public List<JudgeAssign> getJudges() {
			return judges;
		}
		public List<DiverData> getDivers() {
			return divers;
		}
	}
	private final List<JudgeSet> judgeSets = new ArrayList<>();
	
	public List<JudgeSet> getJudgeSets() {
		return judgeSets;
	}
	
	public DiverData getDiverData(Diver diver, JudgeAssign.Panel panel) {
		// Uses TECH_A as the judge type.
		return getDiverData(diver, panel, SyncroJudgeType.TECH_A);
	}
	
	public DiverData getDiverData(Diver diver, JudgeAssign.Panel panel,
			SyncroJudgeType jtype) {
		// Searches every set matching both panel and type, comparing divers by primary key; throws
		// instead of returning null when nothing matches.
		for (JudgeSet js : judgeSets) {
			if ((js.panel == panel) && (jtype == js.judgeType)) {
				for (DiverData dd : js.getDivers()) {
					if (diver.getPk().equals(dd.diver.getPk())) {
						return dd;					}
				}
			}
		}
		throw new IllegalStateException("no data for "+panel+", "+jtype);
	}

}
