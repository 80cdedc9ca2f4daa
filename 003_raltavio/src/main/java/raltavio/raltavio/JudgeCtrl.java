/*
 * Reads, writes and removes judges through the competition's entity manager and reports changes to
 * the competition controller. setTeam and remove take the controller lock and re-read the judge
 * with em.lock before changing it; changes are recorded as entity changes or deletes, and a
 * JudgesChangedEvent is queued. Judges can also be written to the file output and to XML, and
 * display names get the team appended.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.JudgeUnavail;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.fileio.DCFile.Block;
import raltavio.raltavio.fileio.RaltavioFileOutput;
import raltavio.platform.persistence.EntityManager;
import raltavio.platform.persistence.Query;
import raltavio.ui.event.JudgesChangedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class JudgeCtrl {
	
	private final CompetitionCtrl cc;
	private final EntityManager em;
	
	JudgeCtrl(CompetitionCtrl cc) {
		this.cc = cc;
		this.em = cc.getEntityManager();
	}

	/**
	 * Returns the Judge with the given primary key or <code>null</code>.
	 * @param pk The primary key to lookup
	 * @return The Judge object or <code>null</code>.
	 */
	public Judge getJudge(int pk) {
		return em.find(Judge.class, pk);
	}
	
	public Team getTeam(Judge judge) {
		// A null team key returns null without a lookup.
		if (judge.getTeamPk() == null) {
			return null;
		}
		return em.find(Team.class, judge.getTeamPk());
	}
	
	/**
	 * The query reads persistent assignment rows; each loads its event with a separate find and is
	 * converted to this package's JudgeAssign value.
	 */
	public List<AssignedJudge> getAssignments(Judge judge) {
		Query q = em.createQuery("SELECT j FROM JudgeAssign j WHERE "
				+ "j.judgePk = :pk");
		q.setParameter("pk", judge.getPk());
		List<AssignedJudge> rv = new ArrayList<>();
		for (raltavio.raltavio.data.JudgeAssign ja : q.getResultList(
				raltavio.raltavio.data.JudgeAssign.class)) {
			Event event = em.find(Event.class, ja.getEventPk());
			rv.add(new AssignedJudge(event, judge, ja.toJudgeAssign()));
		}
		return rv;
	}

	/**
	 * Writes the data of the given judge to a <code>RaltavioFileOutput</code>.
	 * @param judge The judge to write.
	 * @param out The <code>RaltavioFileOutput</code> to which to write.
	 * @throws IOException On <code>IOException</code>s.
	 */
	public void save(
			Judge judge, RaltavioFileOutput out) 
	throws IOException {
		// The entity opened here is closed by the final endBlock, with one nested block per
		// unavailability row written in between.
		out.startEntity(Block.JUDGE, judge.getPk());
		out.writeString(Block.JUDGE_LAST_NAME, judge.getLastName());
		out.writeString(Block.JUDGE_FIRST_NAME, judge.getFirstName());
		out.writeInt(Block.JUDGE_TEAM, judge.getTeamPk());
		out.writeString(Block.UID, judge.getUid());
		Query q = em.createQuery("SELECT u FROM JudgeUnavail u WHERE "
				+ "u.judgePk = :pk");
		q.setParameter("pk", judge.getPk());
		for (JudgeUnavail ju : q.getResultList(JudgeUnavail.class)) {
			out.startBlock(Block.JUDGE_UNAVAIL);
			out.writeInt(Block.JUDGE_UNAVAIL_EVENT, ju.getEventPk());
			out.writeDate(Block.JUDGE_UNAVAIL_START, ju.getStart());
			out.writeDate(Block.JUDGE_UNAVAIL_END, ju.getEnd());
			out.endBlock();
		}
		out.endBlock();
	}
	
	public Judge setTeam(Judge j, Team t) {
		cc.lock();
		// Re-reads the judge under the lock so the change applies to the stored state; a judge
		// removed meanwhile yields null and nothing is changed.
		j = em.lock(Judge.class, j.getPk());
		if (j == null) {
			return null;
		}
		if (t != null) {
			// A team that can no longer be locked is treated like no team, giving team key 0.
			t = em.lock(Team.class, t.getPk());
		}
		if (t == null) {
			j.setTeamPk(0);
		} else {
			j.setTeamPk(t.getPk());
		}
		em.update(j);
		cc.addEntityChange(j);
		cc.addCompetitionDataEvent(
				new JudgesChangedEvent(cc.getCompetition()));
		return j;
	}
	
	public Judge store(Judge j) {
		// No controller lock is taken here; a null result from em.store reports nothing.
		j = em.store(j);
		if (j != null) {
			cc.addEntityChange(j);
			cc.addCompetitionDataEvent(
					new JudgesChangedEvent(cc.getCompetition()));
		}
		return j;
	}

	public void remove(Judge j) {
		cc.lock();
		j = em.lock(Judge.class, j.getPk());
		if (j == null) {
			return;
		}
		
		// Cascade manually
		Query del;
		
		// Assignment and unavailability rows refer to the judge by key, so they are deleted before
		// the judge itself.
		del = em.createQuery("DELETE FROM JudgeAssign a WHERE a.judgePk = :judge");
		del.setParameter("judge", j.getPk());
		del.executeUpdate();

		del = em.createQuery("DELETE FROM JudgeUnavail a WHERE a.judgePk = :judge");
		del.setParameter("judge", j.getPk());
		del.executeUpdate();
		
		em.remove(j);
		cc.addEntityDelete(j);
		cc.addCompetitionDataEvent(
				new JudgesChangedEvent(cc.getCompetition()));
		
	}
  
	public String getNameWithTeam(Judge judge) {
		return getNameWithTeam(judge, cc.getNameFormat());
	}

	public String getNameWithTeam(Judge judge, NameFormat fmt) {
		// Null when the judge has no name in this format; the team name follows a comma only when
		// one is found, as "Name, TeamName".
		String name = judge.getName(fmt);
		if (name == null) {
			return null;
		}
		Team team = getTeam(judge);
		if (team != null) {
			String teamName = cc.tc.getName(team, 0, true);
			if (teamName != null) {
				name += ", " + teamName;
			}
		}
		return name;
	}

	public Element export(Element parent, Judge judge) {
		// The element id is "judge" plus the key, e.g. judge 12 gives "judge12"; uid is written
		// only when set.
		Element elem = DivingXML.appendEntity(parent, "official",
				"judge" + judge.getPk());
		if (judge.getUid() != null) {
			elem.setAttribute("uid", judge.getUid());
		}
		DivingXML.appendText(elem, "first-name", judge.getFirstName());
		DivingXML.appendText(elem, "last-name", judge.getLastName());
		DivingXML.appendIdRef(elem, "team", "team", judge.getTeamPk());
		return elem;
	}
}
