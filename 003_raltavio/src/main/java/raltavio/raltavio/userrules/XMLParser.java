/*
 * Parses user-ruleset XML with SAX into a UserRulesets collection, a single UserRuleset or a lone
 * Series, depending on the root element. parse() creates a namespace-aware parser and feeds events
 * to a fresh handler, whose three state fields track the currently open container. startElement
 * validates attributes and creates objects, and endElement attaches a finished series to its
 * ruleset and a finished ruleset to the collection. After parsing, getDocumentObject returns the
 * outermost object still held. Any external entity reference aborts the parse.
 */
package raltavio.raltavio.userrules;

import raltavio.raltavio.EventType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler {
	/**
	 * Supplied by the parser before any events, so every SAXParseException built by parseError
	 * carries the current line and column.
	 */
	private Locator loc;
	/**
	 * Non-null only when the root element was rulesets; ruleset and series hold the currently open
	 * child elements.
	 */
	private UserRulesets rulesets;
	private UserRuleset ruleset;
	private Series series;
	
	@Override
	public void setDocumentLocator(Locator loc) {
		this.loc = loc;
	}
	
	/** 
	 * Get root object from XML document
	 * 
	 * @return a {@link UserRuleset}, {@link Series},
	 * 	or {@code UserRulesets}, depending on the root element of the document
	 */
	public Object getDocumentObject() {
		// Checked from outermost to innermost: in a rulesets document each ruleset is cleared on
		// its end tag, so the collection is returned, while a root ruleset or root series stays in
		// its field.
		if(rulesets != null)
			return rulesets;
		if(ruleset != null)
			return ruleset;
		return series;
	}
	
	@Override
	public void startDocument() {
		// Clears results so that a handler reused for another document does not return objects
		// from the previous one.
		rulesets = null;
		ruleset = null;
		series = null;
	}
	
	@Override
	public InputSource resolveEntity(final String publicId, final String systemId)  throws SAXParseException {
		// Entities are never loaded; any reference to one fails the parse with a located error.
		throw parseError("entity references not resolved");
	}
	
	private SAXParseException parseError(String msg) {
		return new SAXParseException(msg, loc);
	}

	private String require(String localName, Attributes attrs, String name) throws SAXParseException {
		// Only attributes without a namespace are looked up; the value is trimmed, so a
		// whitespace-only value counts as missing.
		String v = attrs.getValue("", name);
		if(v != null)
			v = v.trim();
		if(v == null || v.isEmpty()) 
			throw parseError(localName + "@" + name + " missing");
		return v;
	}

	private int requireInt(String localName, Attributes attrs, String name) throws SAXParseException {
		try {
			// A missing value reports "missing", and a non-numeric one reports "invalid value".
			return Integer.parseInt(require(localName, attrs, name));
		} catch(NumberFormatException ex) {
			throw parseError(localName + "@" + name + ": invalid value");
		}
	}
	
	/**
	 * Absent gives 0, but a present empty value still fails, because parsing "" throws
	 * NumberFormatException.
	 */
	private int getInt(String localName, Attributes attrs, String name) throws SAXParseException {
		String v = attrs.getValue("", name);
		if(v == null)
			return 0;
		try {
			return Integer.parseInt(v.trim());
		} catch(NumberFormatException ex) {
			throw parseError(localName + "@" + name + ": invalid value");
		}
	}
	private Boolean getBoolean(String localName, Attributes attrs, String name) throws SAXParseException {
		String v = attrs.getValue("", name);
		if(v == null)
			return null;
		v = v.trim();
		// Only "1" or "true" give true; any other present value, such as "yes", gives false, and
		// null marks the attribute as unset.
		return v.equals("1") || v.equals("true");
	}
	/**
	 * Unlike getInt, an absent attribute yields null, so the Series can tell an unset value from
	 * 0.
	 */
	private Integer getInteger(String localName, Attributes attrs, String name) throws SAXParseException {
		String v = attrs.getValue("", name);
		if(v == null)
			return null;
		try {
			return Integer.valueOf(v.trim());
		} catch(NumberFormatException ex) {
			throw parseError(localName + "@" + name + ": invalid value");
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXParseException {
		// rulesets is accepted only as the very first element and may carry no attributes; the
		// first one found is named in the error.
		if(rulesets == null && ruleset == null && series == null && "rulesets".equals(localName)) {
        	if(attrs.getLength() != 0)
        		throw parseError(localName + "@" + attrs.getLocalName(0) + ": unexpected attribute");
			rulesets = new UserRulesets();
		}
		else if("ruleset".equals(localName) && ruleset == null && series == null) {
			ruleset = new UserRuleset();
			ruleset.uid = attrs.getValue("", "uid");
			ruleset.name = attrs.getValue("", "name");
			ruleset.author = attrs.getValue("", "author");
			ruleset.date = attrs.getValue("", "date");
			ruleset.deprecated = "1".equals(attrs.getValue("", "deprecated")) || "true".equals(attrs.getValue("", "deprecated"));
			ruleset.deprecates = attrs.getValue("", "deprecates");
		}
		else if("series".equals(localName) && series == null && (ruleset != null || rulesets == null)) {
			series = new Series();
			try {
				// The type must exactly match an EventType constant name; valueOf's
				// IllegalArgumentException becomes a located parse error.
				series.setEventType(EventType.valueOf(require(localName, attrs, "type")));
			} catch(IllegalArgumentException ex) {
				throw parseError("series@type: invalid value");
			}
			// id, v, sys and phase are mandatory; the remaining attributes are optional and stay
			// null, or 0 for rounds.
			series.id = requireInt(localName, attrs, "id");
			series.version = requireInt(localName, attrs, "v");
			series.system = requireInt(localName, attrs, "sys");
			series.phase = requireInt(localName, attrs, "phase");
			series.name = attrs.getValue("", "name");
			series.rounds = getInt(localName, attrs, "rounds");
			series.simpleResults = getBoolean(localName, attrs, "simpleResults");
			series.threeJudgesSumAll = getBoolean(localName, attrs, "threeJudgesSumAll");
			series.minAge = getInteger(localName, attrs, "minAge");
			series.maxAge = getInteger(localName, attrs, "maxAge");
			series.nqualify = getInteger(localName, attrs, "nqualify");
			series.minHeight = attrs.getValue("", "minHeight");
			series.maxHeight = attrs.getValue("", "maxHeight");
			series.ddBonus = getBoolean(localName, attrs, "ddBonus");
			series.carryResult = getBoolean(localName, attrs, "carryResult");
			series.copyDivesCount = getInteger(localName, attrs, "copyDivesCount");
			series.copyDivesOffset = getInteger(localName, attrs, "copyDivesOffset");
			series.copyDivesFromPrel = getBoolean(localName, attrs, "copyDivesFromPrel");
			series.dd20Count = getInteger(localName, attrs, "dd20Count");
			series.requiredGroups = getInteger(localName, attrs, "requiredGroups");
			series.requiredLimitedGroups = getInteger(localName, attrs, "requiredLimitedGroups");
			series.requiredUnlimitedGroups = getInteger(localName, attrs, "requiredUnlimitedGroups");
			series.dupDiveMode = getInteger(localName, attrs, "dupDiveMode");
			series.resultsLinkId = attrs.getValue("", "resultsLinkId");
			// When present, the value must exactly match a OneJudgeMode constant name.
			String oneJudgeMode = attrs.getValue("", "onejudge");
			if(oneJudgeMode == null)
				series.oneJudgeMode = null;
			else {
				try {
					series.oneJudgeMode = Series.OneJudgeMode.valueOf(oneJudgeMode);
				} catch(IllegalArgumentException ex) {
					throw parseError(localName + "@onejudge: invalid value");
				}
			}
		}
		else if("limitedDives".equals(localName) && series != null && series.limitedDives == null) {
			series.limitedDives = new Series.LimitedDives();
			series.limitedDives.limit = require(localName, attrs, "limit");
			String divesAttr = attrs.getValue("", "dives");
			if(divesAttr == null)
				throw parseError("limitedDives@dives missing");
			// An empty attribute means an empty list; otherwise the trimmed value is split on
			// single spaces, so "1 2 3" gives {1, 2, 3}, while "1  2" yields an empty token that
			// fails as an invalid value.
			if(divesAttr.isEmpty())
				series.limitedDives.dives = new int[0];
			else {
				String[] dives = require(localName, attrs, "dives").split(" ");
				series.limitedDives.dives = new int[dives.length];
				for(int i=0; i<dives.length; i++) {
					try {
						series.limitedDives.dives[i] = Integer.parseInt(dives[i]);
					} catch(NumberFormatException ex) {
						throw parseError("limitedDives@dives: invalid value");
					}
				}
			}
		}
		else if("resultClass".equals(localName) && series != null) {
			Series.ResultClass rc = new Series.ResultClass();
			rc.result = requireInt(localName, attrs, "result");
			rc.name = require(localName, attrs, "name");
			series.addResultClass(rc);
		}
		else if("dive".equals(localName) && series != null) {
			Series.Dive dive = new Series.Dive();
			dive.id = requireInt(localName, attrs, "id");
			dive.dive = attrs.getValue("", "dive");
			dive.name = attrs.getValue("", "name");
			dive.dd1 = attrs.getValue("", "dd1");
			dive.dd3 = attrs.getValue("", "dd3");
			dive.dd5 = attrs.getValue("", "dd5");
			dive.dd7 = attrs.getValue("", "dd7");
			dive.dd10 = attrs.getValue("", "dd10");
			dive.dd12 = attrs.getValue("", "dd12");
			dive.dd15 = attrs.getValue("", "dd15");
			dive.dd20 = attrs.getValue("", "dd20");
			dive.dd27 = attrs.getValue("", "dd27");
			// The dive list is created lazily, so a series without dive elements keeps a null
			// list.
			if(series.dives == null) 
				series.dives = new ArrayList<>();
			series.dives.add(dive);
		}
		else if("defaultDive".equals(localName) && series != null) {
			int pos = requireInt(localName, attrs, "pos");
			String dive = attrs.getValue("", "dive");
			String height = attrs.getValue("", "height");
			series.setDefaultDive(pos, dive, height);
		}
		else if("diveListRule".equals(localName) && series != null) {
			String expression = attrs.getValue("", "expr");
			String description = attrs.getValue("", "descr");
			series.addDiveListRule(expression, description);
		}
		else {
			// Unknown elements and known elements in a position not allowed above both end the
			// parse.
			throw parseError(localName + ": unexpected element");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if("rulesets".equals(localName)) {
			// rulesets ends -> nothing to do
		}
		else if("ruleset".equals(localName)) {
			// Inside a collection, the finished ruleset is appended and cleared so the next one
			// can start; a root ruleset stays for getDocumentObject.
			if(rulesets != null) {
				rulesets.addRuleset(ruleset);
				ruleset = null;
			}
		} else if("series".equals(localName) && ruleset != null) {
			ruleset.addSeries(series);
			series = null;
		}
	}

	/** 
	 * Parse an XML document
	 * 
	 * @param input input stream containing a document
	 * @return root document object, either a {@link UserRuleset}, {@code UserRulesets},
	 * 	or {@link Series} depending on the root element of the document
	 * @throws IOException error reading the input
	 * @throws SAXException invalid XML document
	 */
	public static Object parse(InputStream input) throws IOException, SAXException {
		SAXParserFactory sf = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser report localName, which every element test here
		// relies on; the namespace URI itself is never checked.
		sf.setNamespaceAware(true);
		SAXParser parser;
		try {
			parser = sf.newSAXParser();
		} catch (ParserConfigurationException ex) {
			// A parser configuration failure is wrapped unchecked rather than declared.
			throw new RuntimeException(ex);
		}
		XMLParser handler = new XMLParser();
		parser.parse(input, handler);
		return handler.getDocumentObject();
	}
}
