package raltavio.raltavio.userrules;

import raltavio.competition.DD;
import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.CompetitionManager;
import raltavio.raltavio.EventFormat;
import raltavio.raltavio.EventType;
import raltavio.raltavio.Ruleset;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.data.Event;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.xml.sax.SAXException;

/**
 * Builds UserRuleset instances: new empty ones, or copies made from an existing ruleset or from
 * series rules.
 */
public class UserRulesetFactory {
	public UserRuleset newUserRuleset() {
		return init(new UserRuleset());
	}
	
	/**
	 * Every ruleset this factory returns, copies included, gets a fresh random uid and today's
	 * date as yyyyMMdd. A copy therefore never shares the uid that UserRulesets.changeRuleset and
	 * getRuleset match on.
	 */
	private UserRuleset init(UserRuleset r) {
		r.uid = UUID.randomUUID().toString();
		r.date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return r;
	}
	
	/**
	 * Test whether a user ruleset can be copied completely.
	 * 
	 * @param rules ruleset to copy
	 * @return <code>true</code> if a copy can be created without information loss,
	 * <code>false</code> otherwise
	 */
	public boolean isCompleteCopyPossible(Ruleset rules) {
		// for user rulesets, a copy is created in copyRuleset() below.
		// otherwise, a new database must be created, population events as necessary
		// (for FINA rulesets, the required group count is included)
		return rules instanceof UserRuleset.RulesetImpl;
	}
	
	/**
	 * Create a copy of the given ruleset.
	 * 
	 * <p>This method creates a ruleset which describes an event using conditions
	 * such as age limits and dive lists equivalent to rules returned by the
	 * <code>ruleset</code> object.
	 * 
	 * <p>This method is generally useful as a acts as source for user modifications, as long
	 * as the caller ensures that data contained in the source ruleset is not lost in the process.
	 * 
	 * @param rules ruleset to copy
	 * @return copied ruleset
	 */
	public UserRuleset copyRuleset(Ruleset rules) {
		// A user ruleset is copied directly, without creating a temporary competition.
		if(rules instanceof UserRuleset.RulesetImpl) {
			return copyRuleset(((UserRuleset.RulesetImpl)rules).getUserRuleset());
		}
		
		// create temporary competition to look up the series rules
		CompetitionManager compMan = new CompetitionManager();
		try {
			CompetitionCtrl cc = compMan.newCompetition();
			return copyRuleset(cc, cc.getSeriesRules(rules.getRulesetName()));
		} finally {
			// Runs even when the lookup throws, so the temporary competition is always closed.
			compMan.closeAll();
		}
	}
	
	/**
	 * Create a user ruleset from the given series rules.
	 * 
	 * <p>This method creates a ruleset which describes an event using conditions
	 * such as age limits and dive lists equivalent to rules returned by the
	 * <code>SeriesRules</code> object.
	 * 
	 * <p>This method is generally useful as a acts as source for user modifications, as long
	 * as the caller ensures that data contained in the source ruleset is not lost in the process.
	 * 
	 * @param rules rules description to copy
	 * @return copied rules
	 */
	public UserRuleset copyRuleset(CompetitionCtrl cc, SeriesRules rules) {
		// Rules backed by a user ruleset go through the XML copy, and cc is not used.
		if(rules instanceof UserSeriesRulesImpl) {
			return copyRuleset(((UserSeriesRulesImpl)rules).ruleset);
		}
		
		UserRuleset nr = newUserRuleset();
		
		int id = 1;
		for(SeriesRules.SeriesSpec ser: rules.getSeriesList()) {
			Event event = cc.newEvent(ser.type, rules.getRuleset().getRulesetName(), ser.series);
			EventFormat serFormat = event.getEventFormat();
			Series ns = new Series();
			ns.setEventType(ser.type);
			// Shift binds tighter than |, so this is 0x1000 | (id<<16). The running index in bits
			// 16 and up keeps ids distinct even for equal series codes. Only bits 0x03 and 0x700
			// of the code are kept. Example: index 2 and code 0x102 give 0x21102.
			ns.id = 0x1000 | id<<16;
			id++;
			ns.id |= (ser.series&0x03);
			ns.id |= (ser.series&0x700);
			ns.name = ser.name;
			ns.rounds = rules.getSeriesRounds(serFormat);
			ns.setLimitedDiveCount(rules.getSeriesLimited(serFormat));
			ns.minAge = rules.getSeriesMinAge(event);
			// A zero age from the rules means no limit and is stored as null.
			if(ns.minAge.intValue() == 0)
				ns.minAge = null;
			ns.maxAge = rules.getSeriesMaxAge(event);
			if(ns.maxAge.intValue() == 0)
				ns.maxAge = null;
			if(rules.hasSimpleResults(event)) {
				ns.simpleResults = true;
			}
			if(serFormat.eventType == EventType.SYNCRO || serFormat.eventType == EventType.TEAM)
				ns.dd20Count = 2;
			
			// Group requirements are derived only for NORMAL events of rulesets whose display name
			// starts with "FINA-".
			if(event.getEventType() == EventType.NORMAL && rules.getRuleset().getRulesetDisplayName().startsWith("FINA-")) {
				// property 10: required group count
				Object o = cc.getEventCtrl().getPropertyValue(event, 10);
				if(o instanceof Integer)
					ns.requiredGroups = (Integer)o;
				
				// True when bit 0x100 or 0x200 of the series code was set. Bit 0x400 does not
				// count here.
				boolean springboard = (ns.id & 0x0300) != 0;

				if(ns.getLimitedDiveCount() > 0) {
					ns.requiredLimitedGroups = ns.getLimitedDiveCount();
					if(springboard && ns.requiredLimitedGroups.intValue() >= 6)
						ns.requiredLimitedGroups = 5;
				}
				// Set only when positive. For example, 6 rounds with 4 limited dives give 2
				// unlimited groups, capped at 5 for springboard.
				if(ns.rounds > ns.getLimitedDiveCount()) {
					ns.requiredUnlimitedGroups = ns.rounds - ns.getLimitedDiveCount();
					if(springboard && ns.requiredUnlimitedGroups.intValue() >= 6)
						ns.requiredUnlimitedGroups = 5;
				}
			}

			int ddl = rules.getSeriesDDLimit(event);
			if(ddl != 0) {
				// The low byte and the remaining bits become the two DD arguments. For example,
				// 0x0312 gives DD(0x12, 3).
				ns.setDDLimit(new DD(ddl&0xff, ddl>>8));
			}

			List<SeriesRules.DiveListDive> defaultDiveList = rules.getDiveList(event);
			if(defaultDiveList != null) {
				for(SeriesRules.DiveListDive dive: defaultDiveList)
					ns.setDefaultDive(dive.diveNumber, dive.dive, dive.height);
			}
			
			nr.addSeries(ns);
			
			// remove the temporary event again
			cc.getEventCtrl().remove(event);
			cc.commit();
		}
		return nr;
	}

	public UserRuleset copyRuleset(UserRuleset ruleset) {
		// duplicate by writing the ruleset as XML and parsing it back
		ByteArrayOutputStream buf = new ByteArrayOutputStream(2048);
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buf, StandardCharsets.UTF_8));
			writer.write("<?xml version='1.0' encoding='UTF-8'?>");
			ruleset.writeXML(writer);
			// Closing flushes the BufferedWriter. Without it, buffered XML could be missing when
			// the bytes are read.
			writer.close();
	
			// The cast assumes writeXML emits a single ruleset element as the root. Parsing then
			// yields new objects, not references into the source.
			return init((UserRuleset)XMLParser.parse(new ByteArrayInputStream(buf.toByteArray())));
		} catch (IOException | SAXException ex) {
			// Both checked errors are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}
}
