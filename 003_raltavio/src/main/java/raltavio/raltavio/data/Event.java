/*
 * Holds one competition event as a persistent row plus derived data that is cached on the object.
 * Booleans are stored as 0/1 ints and times as whole seconds, converted to and from Date in the
 * accessors. Round count, display name, property list and ruleset object are fetched lazily from
 * EventCtrl or CompetitionCtrl on first request and kept in transient fields. Setters that change
 * what those values depend on reset the caches, so the next call fetches again. Judge roles and
 * the per-round panel choice are packed into int bitmasks indexed by judge position or round.
 */
package raltavio.raltavio.data;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.EventFormat;
import raltavio.raltavio.EventType;
import raltavio.raltavio.JudgeAssign.Panel;
import raltavio.raltavio.Property;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.SyncroJudgeType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * An event in a competition. A phased event (<code>cupType != 0</code>) has
 * a preliminary phase (<code>phase == 0</code>) and a final phase
 * (<code>phase == 0xFFFF</code>); an event with <code>cupType == 0</code> is a
 * final by itself.
 */
public class Event implements Serializable {

	public static final String SEQUENCE = "EVENT";
	
	@Id
	@Column(nullable=false)
	private Integer pk;
	
	@Column(name="comp_pk", nullable=false)
	private Integer compPk;
	
	@Column
	private int syncro;
	
	@Column(name="team_event")
	private int teamEvent;
	
	@Column
	private int series;
	
	@Column(name="cup_type")
	private int cupType;
	
	@Column
	private int phase;
	
	@Column(name="panel_select")
	private int panelSelect;
	
	@Column(name="syncro_judges")
	private int syncroJudges;
	
	@Column(name="tech_judges")
	private int techJudges;
	
	/**
	 * Seconds since the epoch, or null when no start time is set; see getStartTime for the
	 * conversion.
	 */
	@Column(name="start_time")
	private Long startTime;
	
	@Column(name="end_time")
	private Long endTime;
	
	@Column(name="sched_descr", length=200)
	private String schedDescr;
	
	@Column(length=100)
	private String ruleset;
	
	@Column(name="phase_name", length=100)
	private String phaseName;
	
	@Column(nullable=true, length=10)
	private String number;
	
	/**
	 * Cache for getSeriesRules; null means not yet looked up, and setRuleset resets it.
	 */
	@Transient
	private SeriesRules rulesetObject;
	
	@Transient
	private List<Property> properties;
	
	/**
	 * Cache for getRoundCount; 0 doubles as the not-yet-computed marker.
	 */
	@Transient
	private int nrounds;
	
	@Transient
	private String name;
	
	public Integer getPk() {
		return pk;
	}
	
	public void setPk(Integer pk) {
		this.pk = pk;
	}
	
	public Integer getCompPk() {
		return compPk;
	}

	public void setCompPk(Integer compPk) {
		this.compPk = compPk;
	}

	public boolean getSyncro() {
		return syncro==1;
	}
	
	public void setSyncro(boolean syncro) {
		this.syncro = syncro ? 1 : 0;
	}
	
	public int getSeries() {
		return series;
	}

	/**
	 * Series affects round count, name and properties, so those caches are cleared; the cached
	 * ruleset object stays.
	 */
	public void setSeries(int series) {
		this.series = series;
		this.nrounds = 0;
		this.name = null;
		this.properties = null;
	}
	
	public int getCupType() {
		return cupType;
	}

	public void setCupType(int cupType) {
		this.cupType = cupType;
		this.nrounds = 0;
		this.name = null;
		this.properties = null;
	}
	
	public int getPhase() {
		return phase;
	}

	/**
	 * Phase changes the name and properties but not the round count, which is kept.
	 */
	public void setPhase(int phase) {
		this.phase = phase;
		this.name = null;
		this.properties = null;
	}

	public int getPanelSelect() {
		return panelSelect;
	}

	public void setPanelSelect(int panelSelect) {
		this.panelSelect = panelSelect;
	}
	
	/**
	 * Asks ec only while nrounds is 0, so a count of 0 from ec is not remembered and is asked for
	 * again on each call.
	 */
	public int getRoundCount(EventCtrl ec) {
		if (nrounds == 0) {
			nrounds = ec.getRounds(this);
		}
		return nrounds;
	}
	
	public int getSyncroJudges() {
		return syncroJudges;
	}
	
	public void setSyncroJudges(int syncroJudges) {
		this.syncroJudges = syncroJudges;
	}
	
	public int getTechJudges() {
		return techJudges;
	}

	public void setTechJudges(int techJudges) {
		this.techJudges = techJudges;
	}

	/**
	 * Compares calendar year and day of year, both in the default time zone of
	 * Calendar.getInstance(), so the time of day is ignored; with no start time the answer is
	 * false.
	 */
	public boolean isOnDate(Date date) {
		if (startTime == null)
			return false;
		Calendar cal = Calendar.getInstance();
		cal.setTime(getStartTime());
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_YEAR);
		cal.setTime(date);
		if (cal.get(Calendar.YEAR) == year 
				&& cal.get(Calendar.DAY_OF_YEAR) == day)
			return true;
		else
			return false;
	}

	/**
	 * Stored seconds are scaled back to milliseconds; a start set from 1500 ms comes back as 1000
	 * ms because setStartTime drops the fraction by integer division.
	 */
	public Date getStartTime() {
		if (startTime != null)
			return new Date(startTime*1000);
		else
			return null;
	}
	
	public void setStartTime(Date startTime) {
		if (startTime != null)
			this.startTime = startTime.getTime()/1000;
		else
			this.startTime = null;
	}
	
	public Date getEndTime() {
		if (endTime != null)
			return new Date(endTime*1000);
		else
			return null;
	}
	
	public void setEndTime(Date endTime) {
		if (endTime != null)
			this.endTime = endTime.getTime()/1000;
		else
			this.endTime = null;
	}
	
	public String getSchedDescr() {
		return schedDescr;
	}

	public void setSchedDescr(String schedDescr) {
		this.schedDescr = schedDescr;
	}
	
	public String getRuleset() {
		return ruleset;
	}

	/**
	 * Every cached value depends on the ruleset, so all four transient fields are reset.
	 */
	public void setRuleset(String ruleset) {
		this.ruleset = ruleset;
		this.nrounds = 0;
		this.name = null;
		this.rulesetObject = null;
		this.properties = null;
	}

	public String getPhaseName() {
		return phaseName;
	}

	/**
	 * Only the cached name depends on the phase name.
	 */
	public void setPhaseName(String phaseName) {
		this.phaseName = phaseName;
		this.name = null;
	}

	public EventFormat getEventFormat() {
		return 
			new EventFormat(series, cupType, phase, getEventType());
	}
	
	public SeriesRules.SeriesSpec getSeriesSpec() {
		return 
			new SeriesRules.SeriesSpec(getEventType(), series, null);
	}
	
	public SeriesRules.TypeSpec getTypeSpec() {
		return 
			new SeriesRules.TypeSpec(cupType, null);
	}
	
	public boolean isSyncro() {
		return syncro == 1;
	}
	
	/**
	 * Syncro wins over team: with both flags at 1 the type is SYNCRO.
	 */
	public EventType getEventType() {
		if (syncro == 1)
			return EventType.SYNCRO;
		else if (teamEvent == 1)
			return EventType.TEAM;
		else
			return EventType.NORMAL;
	}
	
	/**
	 * Looked up once per ruleset; a null result from cc is not cached and is looked up again on
	 * the next call.
	 */
	public SeriesRules getSeriesRules(CompetitionCtrl cc) {
		if (rulesetObject == null)
			rulesetObject = cc.getSeriesRules(ruleset);
		return rulesetObject;
	}
	
	public List<Property> getProperties(EventCtrl ec) {
		if (properties == null) {
			properties = ec.getProperties(this);
		}
		return properties;
	}
	
	/**
	 * Lets callers force getProperties to reload after the stored properties change.
	 */
	public void propertiesChanged() {
		properties = null;
	}
	
	/**
	 * A clear bit in syncroJudges means a syncro judge; a set bit means a technical judge, and the
	 * same bit in techJudges picks B over A. Example: judgePos 2 gives mask 4; syncroJudges 4 and
	 * techJudges 0 yield TECH_A.
	 */
	public SyncroJudgeType getJudgeType(int judgePos) {
		if ((syncroJudges & 1<<judgePos) == 0)
			return SyncroJudgeType.SYNCRO;
		else {
			if ((techJudges & 1<<judgePos) == 0)
				return SyncroJudgeType.TECH_A;
			else
				return SyncroJudgeType.TECH_B;
		}
	}
	
	/**
	 * Choosing SYNCRO clears only the syncroJudges bit and leaves the techJudges bit as it was,
	 * which getJudgeType ignores while the syncro bit is clear.
	 */
	public void setJudgeType(int judgePos, SyncroJudgeType type) {
		int mask = 1<<judgePos;
		switch (type) {
		case SYNCRO:
			syncroJudges &= ~mask;
			break;
		case TECH_A:
			syncroJudges |= mask;
			techJudges &= ~mask;
			break;
		case TECH_B:
			syncroJudges |= mask;
			techJudges |= mask;
			break;
		default:
			throw new IllegalArgumentException(String.valueOf(type));
		}
	}
	
	public Panel getPanelForRound(int round) {
		if (isPanelA(round))
			return Panel.A;
		else
			return Panel.B;
	}
	
	public boolean isPanel(int round, Panel panel) {
		if (panel == Panel.A)
			return isPanelA(round);
		else
			return isPanelB(round);
	}
	
	/**
	 * A set bit at the round's position selects panel A and a clear bit panel B, so isPanelA and
	 * isPanelB always disagree. Example: panelSelect 5 (binary 101) puts rounds 0 and 2 on A and
	 * round 1 on B.
	 */
	public boolean isPanelA(int round) {
		if ((panelSelect & 1<<round) != 0)
			return true;
		else
			return false;
	}
	
	public boolean isPanelB(int round) {
		if ((panelSelect & 1<<round) == 0)
			return true;
		else
			return false;
	}
	
	public Panel getPanel(int round) {
		if (isPanelA(round)) {
			return Panel.A;
		}
		else {
			return Panel.B;
		}
	}
	
	/**
	 * Cached until setSeries, setCupType, setPhase, setRuleset or setPhaseName clears it.
	 */
	public String getName(EventCtrl ec) {
		if (name == null) {
			name = ec.getEventName(this);
		}
		return name;
	}
	
	/**
	 * Returns if this is a preliminary round (not final).
	 * In other words: preliminaries for upcoming finals
	 */
	public boolean isPreliminary() {
		if (cupType == 0)
			return false; // no prelims
		else if (phase == 0)
			return true;  // this is prelims
		else
			return false; // a later phase
	}
	/**
	 * Phases that are neither 0 nor the final phase make both isPreliminary and isFinal false.
	 */
	public boolean isFinal() {
		if (cupType == 0)
			return true; // this is a final event by itself
		else if (phase == EventFormat.PHASE_FINAL)
			return true;  // this is a final following prelims
		else
			return false; // an earlier phase
	}
	
	public boolean isPhased() {
		return cupType != 0;
	}
	
	/**
	 * @return Whether this is a team event.
	 */
	public boolean isTeamEvent() {
		return teamEvent == 1;
	}
	
	/**
	 * @param teamEvent true if it is a team event, false otherwise
	 */
	public void setTeamEvent(boolean teamEvent) {
		this.teamEvent = teamEvent ? 1 : 0;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
}
