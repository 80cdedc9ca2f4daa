/*
 * Exposes a diving ruleset written in DCEL through the SeriesRules interface. Each method looks up
 * a named function in the ruleset's driver object, runs it through the driver program and checks
 * that the result has the expected type and shape. It then converts the result to Java values.
 * Calls usually pass a DCELSeries built from the event format, plus a DCELEvent wrapper, or null
 * when only a format is known, so each ruleset function gets the same parameter list either way.
 * Any malformed lookup or result is rethrown as InvalidRulesetException, with the ruleset name and
 * usually the function name in front of the message. Optional functions are probed first, and a
 * fixed default is returned when they are absent.
 */
package raltavio.raltavio.dcel;

import dcel.DCELString;
import dcel.Function;
import dcel.InvalidProgramException;
import dcel.Variables;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.DivePosition;
import raltavio.raltavio.EventFormat;
import raltavio.raltavio.EventType;
import raltavio.raltavio.InvalidRulesetException;
import raltavio.raltavio.Property;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;

import java.util.ArrayList;
import java.util.List;

public class DCELSeriesRules implements SeriesRules
{
	/**
	 * Holds the loaded ruleset. Its driverObject is used for function lookup and its driverProgram
	 * for invocation.
	 */
	private final DCELRulesetStub stub;
	/**
	 * Supplies the locale set before each call, and is passed into every DCEL wrapper object built
	 * here.
	 */
	private final CompetitionCtrl cc;

	DCELSeriesRules(DCELRulesetStub stub, CompetitionCtrl cc)
	{
		this.stub = stub;
		this.cc = cc;
	}

	@Override
	public DCELRulesetStub getRuleset()
	{
		return stub;
	}

	private String getRulesetName()
	{
		return stub.getRulesetName();
	}

	/**
	 * Reports whether the ruleset defines funcName, treating a null result from the lookup as
	 * absent. This lets optional functions fall back to defaults instead of failing in call().
	 */
	private boolean hasFunction(String funcName)
	{
		try {
			Function f = (Function) stub.driverObject.getValue(funcName, Function.class);
			return f != null;
		} catch (IllegalArgumentException ex) {
			throw new InvalidRulesetException(getRulesetName() + ": " +
					ex.getMessage());
		}
	}

	/**
	 * Every ruleset invocation in this class passes through here. A lookup failure or a program
	 * error becomes InvalidRulesetException, so callers only need to validate the shape of the
	 * result.
	 */
	private Object call(String funcName, Object... params)
	{
		Function f;
		try {
			f = (Function) stub.driverObject.get(funcName, Function.class);
		} catch (IllegalArgumentException ex) {
			throw new InvalidRulesetException(getRulesetName() + ": " +
					ex.getMessage());
		}
		try {
			// The stub's locale is refreshed from the controller before every invocation, so a
			// locale change between calls is picked up without rebuilding this object.
			stub.setCurrentLocale(cc.getLocale());
			return stub.driverProgram.invoke(f, params);
		} catch (InvalidProgramException ex) {
			throw new InvalidRulesetException(getRulesetName() + ": " + 
					funcName + ": " +
					ex.getMessage());
		}
	}

	/**
	 * Anything other than a Boolean is rejected, null included.
	 */
	private boolean callForBoolean(String funcName, Object... params)
	{
		Object rv = call(funcName, params);
		if (rv instanceof Boolean) {
			return (Boolean) rv;
		}
		throw new InvalidRulesetException(getRulesetName() + ": " +
				funcName + ": invalid return value: expected boolean");
	}

	/**
	 * Only an Integer is accepted. A null or any other numeric type fails with
	 * InvalidRulesetException.
	 */
	private int callForInteger(String funcName, Object... params)
	{
		Object rv = call(funcName, params);
		if (rv instanceof Integer) {
			return (Integer) rv;
		}
		throw new InvalidRulesetException(getRulesetName() + ": " +
				funcName + ": invalid return value: expected integer");
	}

	/**
	 * Unlike the other typed helpers, a null result is passed through as a null string. A
	 * conversion failure inside DCELString becomes an "invalid return value" error.
	 */
	private String callForString(String funcName, Object... params)
	{
		try {
			Object rv = call(funcName, params);
			if (rv == null) {
				return null;
			}
			return DCELString.toJavaString(rv);
		} catch (IllegalArgumentException ex) {
			throw new InvalidRulesetException(getRulesetName() + 
					": " + funcName +
					": invalid return value: " + ex.getMessage());
		}
	}

	/**
	 * Checks that the result is an array and, when expectedType is non-null, that every element is
	 * non-null and of that type. Callers can therefore cast elements without further checks. An
	 * empty array passes.
	 */
	private Object[] callForArray(String funcName, Class<?> expectedType,
			Object... params)
	{
		Object rv = call(funcName, params);
		if (!(rv instanceof Object[])) {
			throw new InvalidRulesetException(getRulesetName() +
					": " + funcName + 
					": invalid return value: expected array");
		}
		if (expectedType != null) {
			for (Object o : (Object[]) rv) {
				if (o == null || !expectedType.isAssignableFrom(o.getClass())) {
					throw new InvalidRulesetException(getRulesetName() +
							": " + funcName + 
							": invalid return value: wrong type in array");
				}
			}
		}
		return (Object[]) rv;
	}

	@Override
	@SuppressWarnings("exports")
	public List<SeriesSpec> getSeriesList()
	{
		Object[] o = callForArray("GetSeriesList", Variables.class);
		List<SeriesSpec> rv = new ArrayList<>(o.length);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			try {
				EventType type;
				// get() with a type is used for the required keys; the IllegalArgumentException
				// caught below reports a missing or wrongly typed key.
				if ((Boolean) spec.get("Syncro", Boolean.class)) {
					type = EventType.SYNCRO;
				} else if (Boolean.TRUE.equals(spec.getValue("Team", Boolean.class))) {
					type = EventType.TEAM;
				} else {
					type = EventType.NORMAL;
				}
				rv.add(new SeriesSpec(type,
							(Integer) spec.get("Series", Integer.class),
							DCELString.toJavaString(spec.get("Name"))));
			} catch (IllegalArgumentException ex) {
				throw new InvalidRulesetException(getRulesetName() + 
						": GetSeriesList: invalid return value: " + 
						ex.getMessage());
			}
		}
		return rv;
	}

	@Override
	@SuppressWarnings("exports")
	public boolean isSeriesKnown(EventFormat format)
	{
		return callForBoolean("Series_IsKnown",
				DCELSeries.fromEventFormat(format), null);
	}

	@Override
	public String getSeriesName(EventFormat format)
	{
		return callForString("Series_Name",
				DCELSeries.fromEventFormat(format), null);
	}

	@Override
	public String getSeriesName(Event event)
	{
		return callForString("Series_Name",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	@SuppressWarnings("exports")
	public String getPhaseName(EventFormat format)
	{
		return callForString("Series_Phase_Name",
				DCELSeries.fromEventFormat(format), null);
	}

	@Override
	public String getPhaseName(Event event)
	{
		return callForString("Series_Phase_Name",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	/**
	 * The group id is passed through as given, so a null groupId reaches the ruleset as null.
	 */
	@Override
	public String getPhaseGroupName(Event event, Integer groupId)
	{
		return callForString("PhaseGroupName",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				groupId);
	}

	@Override
	public String getTypeName(Event event)
	{
		return callForString("Series_Type_Name",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	public List<TypeSpec> getSeriesTypes(Event event)
	{
		Object[] o = callForArray("Series_Types", Variables.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
		List<TypeSpec> rv = new ArrayList<>(o.length);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			try {
				rv.add(new TypeSpec(
							(Integer) spec.get("ID", Integer.class),
							DCELString.toJavaString(spec.get("Name"))));
			} catch (IllegalArgumentException ex) {
				throw new InvalidRulesetException(getRulesetName() + 
						": Series_Types: invalid return value: " + 
						ex.getMessage());
			}
		}
		return rv;
	}

	@Override
	public List<PhaseSpec> getSeriesPhases(Event event)
	{
		Object[] o = callForArray("Series_Phases", Variables.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
		List<PhaseSpec> rv = new ArrayList<>(o.length);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			try {
				rv.add(new PhaseSpec(
							(Integer) spec.get("ID", Integer.class),
							DCELString.toJavaString(spec.get("Name")),
							(Integer) spec.get("Group", Integer.class)));
			} catch (IllegalArgumentException ex) {
				throw new InvalidRulesetException(getRulesetName() + 
						": Series_Phases: invalid return value: " + 
						ex.getMessage());
			}
		}
		return rv;
	}

	/**
	 * Turns one property record into a Property. Name, ID, Type, Description and Flags are all
	 * read as required. Value may be null, Boolean, Integer, or a string-shaped Variables or array
	 * value, which is converted to a Java String. Any other type raises IllegalArgumentException
	 * for the caller to wrap.
	 */
	@SuppressWarnings("exports")
	private Property decodeProperty(Variables spec)
	{
		Object value = spec.get("Value");
		if ((value instanceof Variables) || (value instanceof Object[])) {
			value = DCELString.toJavaString(value);
		} else if (value != null && !(value instanceof Boolean) && !(value instanceof Integer)) {
			throw new IllegalArgumentException("wrong type");
		}
		return new Property(
				DCELString.toJavaString(spec.get("Name")),
				(Integer) spec.get("ID", Integer.class),
				(Integer) spec.get("Type", Integer.class),
				DCELString.toJavaString(spec.get("Description")),
				(Integer) spec.get("Flags", Integer.class),
				(Object) value);
	}

	@Override
	public List<Property> getEventProperties(Event event)
	{
		Object[] o = callForArray("Series_Properties", Variables.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
		List<Property> rv = new ArrayList<>(o.length);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			try {
				rv.add(decodeProperty(spec));
			} catch (IllegalArgumentException ex) {
				throw new InvalidRulesetException(getRulesetName() + 
						": Series_Properties: invalid return value: " + 
						ex.getMessage());
			}
		}
		return rv;
	}

	/**
	 * Values matched against a property record's optional Role key to find the age limits among
	 * Series_Properties.
	 */
	private static final Integer MIN_AGE_ROLE = 1;
	private static final Integer MAX_AGE_ROLE = 2;

	@Override
	@SuppressWarnings("exports")
	public int getSeriesMinAge(Event event)
	{
		Object[] o = callForArray("Series_Properties", Variables.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
		List<Property> rv = new ArrayList<>(o.length);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			// getValue is used, so records without a Role are skipped instead of rejected.
			if (MIN_AGE_ROLE.equals(spec.getValue("Role", Integer.class))) {
				Object value = spec.getValue("Value");
				if (value instanceof Integer) {
					return (Integer) value;
				}
			}
		}
		// if not set
		return 0;
	}

	@Override
	@SuppressWarnings("exports")
	public int getSeriesMaxAge(Event event)
	{
		Object[] o = callForArray("Series_Properties", Variables.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
		List<Property> rv = new ArrayList<>(o.length);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			if (MAX_AGE_ROLE.equals(spec.getValue("Role", Integer.class))) {
				Object value = spec.getValue("Value");
				if (value instanceof Integer) {
					return (Integer) value;
				}
			}
		}
		// if not set
		return 0;
	}

	@Override
	public Object getEventProperty(Event event, int id)
	{
		Object o = call("Get_Event_Property",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				id);
		if (o == null) {
			return null;
		}
		if (!(o instanceof Variables)) {
			throw new InvalidRulesetException(getRulesetName() +
					": Get_Event_Property: invalid return value: wrong type");
		}
		try {
			return decodeProperty((Variables) o).value;
		} catch (IllegalArgumentException ex) {
			throw new InvalidRulesetException(getRulesetName() +
					": Get_Event_Property: invalid return value: " +
					ex.getMessage());
		}
	}

	@Override
	public List<Property> getDiverProperties(Event event, Diver diver)
	{
		// Rulesets without Diver_Properties yield an empty list. The list is mutable, since a new
		// ArrayList is created on each call.
		if (!hasFunction("Diver_Properties")) {
			return new ArrayList<>(0);
		}
		Object[] o = callForArray("Diver_Properties", Variables.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDiver(cc, diver, event.isSyncro()));
		List<Property> rv = new ArrayList<>(o.length);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			try {
				rv.add(decodeProperty(spec));
			} catch (IllegalArgumentException ex) {
				throw new InvalidRulesetException(getRulesetName() + 
						": Diver_Properties: invalid return value: " + 
						ex.getMessage());
			}
		}
		return rv;
	}

	@Override
	@SuppressWarnings("exports")
	public Object getDiverProperty(Event event, Diver diver, int id)
	{
		Object o = call("Get_Diver_Property",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDiver(cc, diver, event.isSyncro()),
				(Integer) id);
		if (o == null) {
			return null;
		}
		if (!(o instanceof Variables)) {
			throw new InvalidRulesetException(getRulesetName() +
					": Get_Diver_Property: invalid return value: wrong type");
		}
		try {
			return decodeProperty((Variables) o).value;
		} catch (IllegalArgumentException ex) {
			throw new InvalidRulesetException(getRulesetName() +
					": Get_Diver_Property: invalid return value: " +
					(Object) ex.getMessage());
		}
	}

	@Override
	public int[] calculateEffectiveJudges(Event event, Dive dive)
	{
		Object[] o = callForArray("CalculateEffectiveJudges", Integer.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDive(cc, dive, event.isSyncro()));
		int[] rv = new int[o.length];
		for (int i = 0; i < o.length; i++) {
			rv[i] = (Integer) o[i];
		}
		return rv;
	}

	@Override
	public String getDiveString(Event event, Dive dive, int which)
	{
		return callForString("DiveToString",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDive(cc, dive, event.isSyncro()),
				which);
	}

	@Override
	public String getDiveLongString(Event event, Dive dive, int which)
	{
		return callForString("DiveToLongString",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDive(cc, dive, event.isSyncro()),
				which);
	}

	@Override
	public int getSeriesRounds(Event event)
	{
		return callForInteger("Series_NumRounds",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	@SuppressWarnings("exports")
	public int getSeriesRounds(EventFormat format)
	{
		return callForInteger("Series_NumRounds",
				DCELSeries.fromEventFormat(format), null);
	}

	@Override
	@SuppressWarnings("exports")
	public int getSeriesDivesPerRound(Event event)
	{
		if (!hasFunction("Series_DivesPerRound")) {
			return 1;
		}
		return callForInteger("Series_DivesPerRound",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	@SuppressWarnings("exports")
	public int getSeriesUnlimited(EventFormat format)
	{
		return callForInteger("Series_NumUnlimited",
				DCELSeries.fromEventFormat(format), null);
	}

	@Override
	@SuppressWarnings("exports")
	public int getSeriesLimited(EventFormat format)
	{
		return callForInteger("Series_NumLimited",
				DCELSeries.fromEventFormat(format), null);
	}

	@Override
	public int getSeriesUnlimited(Event event)
	{
		return callForInteger("Series_NumUnlimited",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	public int getSeriesLimited(Event event)
	{
		return callForInteger("Series_NumLimited",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	public int getSeriesQualify(Event event)
	{
		return callForInteger("Series_NumQualify",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	@SuppressWarnings("exports")
	public int getSeriesDDLimit(Event event)
	{
		return callForInteger("Series_DDLimit",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	public int getSeriesPrintOrder(Event event)
	{
		return callForInteger("Series_PrintOrder",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	@SuppressWarnings("exports")
	public int getSeriesLimitedMask(EventFormat event)
	{
		return callForInteger("Series_LimitedMask",
				DCELSeries.fromEventFormat(event), null);
	}

	@Override
	public int getSeriesLimitedMask(Event event)
	{
		return callForInteger("Series_LimitedMask",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	@SuppressWarnings("exports")
	public DiveHeight getSeriesHeight(Event event)
	{
		int h = callForInteger("Series_Height",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
		DiveHeight rv = DiveHeight.valueOf(h);
		if (rv == null) {
			throw new InvalidRulesetException(getRulesetName() + 
					": Series_Height: invalid return value: unrecognized value");
		}
		return rv;
	}

	@Override
	public DiveDescr parseDiveString(Event event, Dive dive, String str)
	{
		Object o = call("StringToDive",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDive(cc, dive, event.isSyncro()),
				DCELString.makeString(str));
		try {
			return DCELDiveData.toDiveDescr(o);
		} catch (IllegalArgumentException ex) {
			throw new InvalidRulesetException(getRulesetName() +
					": StringToDive: invalid return value: " +
					ex.getMessage());
		}
	}

	/**
	 * Caches whether ResultClass exists. It is null until the first getResultClass call and then
	 * fixed for the life of this object, so the lookup is done only once.
	 */
	private Boolean hasResultClass;

	@Override
	@SuppressWarnings("exports")
	public String getResultClass(Event event, Diver diver)
	{
		if (hasResultClass == null) {
			hasResultClass = hasFunction("ResultClass");
		}
		// Without a ResultClass function every diver has a null result class.
		if (!hasResultClass) {
			return null;
		}
		return callForString("ResultClass",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDiver(cc, diver, event.isSyncro()));
	}

	@Override
	public String getResultsLinkId(Event ev)
	{
		// Always null, without consulting the ruleset.
		return null;
	}

	@Override
	public String getDiveListName(Event event, int dlType)
	{
		return callForString("DivelistName",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				(Integer) dlType);
	}

	@Override
	@SuppressWarnings("exports")
	public List<DiveListType> getDiveListTypes(Event event)
	{
		Object[] o = callForArray("Series_Divelists", Variables.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
		List<DiveListType> rv = new ArrayList<>(o.length);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			try {
				DiveListType type = new DiveListType(
								(Integer) spec.get("ID", Integer.class),
								DCELString.toJavaString(spec.get("Name")));
				if (type.type < 2) {
					throw new IllegalArgumentException(type.type + ": invalid ID");
				}
				rv.add(type);
			} catch (IllegalArgumentException ex) {
				throw new InvalidRulesetException(getRulesetName() + 
						": Series_Divelists: invalid return value: " + 
						ex.getMessage());
			}
		}
		return rv;
	}

	@Override
	@SuppressWarnings("exports")
	public boolean hasSimpleResults(Event event)
	{
		// Defaults to false when the ruleset has no Series_SimpleResults.
		if (!hasFunction("Series_SimpleResults")) {
			return false;
		}
		return callForBoolean("Series_SimpleResults",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	/**
	 * Unlike getSeriesPrintOrder, this probes first and returns 0 when Series_PrintOrder is
	 * missing.
	 */
	public int getPrintOrder(Event event)
	{
		if (!hasFunction("Series_PrintOrder")) {
			return 0;
		}
		return callForInteger("Series_PrintOrder",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	/**
	 * Fills rv[0..2] from CalculateDD, so rv must have room for at least three entries.
	 */
	@Override
	public void calculateDD(Event event, Dive dive, int[] rv)
	{
		DiveHeight height = dive.getDiveHeight();
		// High dives, and standard dives in DivePosition.THREE, never reach the ruleset. Only
		// rv[0] is set, to 0xff, and rv[1] and rv[2] keep whatever the caller had in them.
		if (height != null && height.isHighDive()) {
			rv[0] = 0xff;
			return;
		}
		if (dive.isStandard() && dive.getDPosition() == DivePosition.THREE.value) {
			rv[0] = 0xff;
			return;
		}
		Object[] o = callForArray("CalculateDD", Integer.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDive(cc, dive, event.isSyncro()));
		// The ruleset must return exactly three integers. Any other length is a ruleset error
		// rather than a partial fill.
		if (o.length != 3) {
			throw new InvalidRulesetException(getRulesetName() + 
					": CalculateDD: invalid return value: return array length " + o.length);
		}
		rv[0] = (Integer) o[0];
		rv[1] = (Integer) o[1];
		rv[2] = (Integer) o[2];
	}

	@Override
	public void calculateDive(Event event, Dive dive, int[] rv)
	{
		Object[] o = callForArray("CalculateDive", Integer.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDive(cc, dive, event.isSyncro()));
		if (o.length != 2) {
			throw new InvalidRulesetException(getRulesetName() + 
					": CalculateDive: invalid return value: return array length " + o.length);
		}
		rv[0] = (Integer) o[0];
		rv[1] = (Integer) o[1];
	}

	/**
	 * Element check used by parseCheckResult. It throws IllegalArgumentException so the caller's
	 * catch adds the function name.
	 */
	private <T> T getArrayElem(Object[] array, int elem, Class<T> cls)
	{
		if (array[elem] == null) {
			throw new IllegalArgumentException("missing value in array");
		}
		if (!cls.isAssignableFrom(array[elem].getClass())) {
			throw new IllegalArgumentException("wrong type in array");
		}
		return cls.cast(array[elem]);
	}

	/**
	 * Accepts three result shapes. A bare Integer gives the status only. An array of 3 or 4
	 * elements gives [status, extended status, dive number, optional text]. A record needs Status;
	 * ExtendedStatus, DiveNumber and StatusString are optional. For example, [2, 5, 3] becomes
	 * status valueOf(2), extended valueOf(5), dive 3, and no text.
	 */
	private CheckResult parseCheckResult(String func, Object rv)
	{
		try {
			if (rv instanceof Integer) {
				return new CheckResult(DiverStatus.valueOf((Integer) rv));
			} else if (rv instanceof Object[]) {
				Object[] rva = (Object[]) rv;
				// A three-element array is the four-element form with no status string.
				if (rva.length == 3) {
					return new CheckResult(
							DiverStatus.valueOf(getArrayElem(rva, 0, Integer.class)),
							DiverStatus2.valueOf(getArrayElem(rva, 1, Integer.class)),
							getArrayElem(rva, 2, Integer.class),
							null);
				} else if (rva.length == 4) {
					return new CheckResult(
							DiverStatus.valueOf(getArrayElem(rva, 0, Integer.class)),
							DiverStatus2.valueOf(getArrayElem(rva, 1, Integer.class)),
							getArrayElem(rva, 2, Integer.class),
							rva[3] == null ? null : DCELString.toJavaString(rva[3]));
				} else {
					throw new IllegalArgumentException("invalid array length");
				}
			} else if (rv instanceof Variables) {
				Variables rvo = (Variables) rv;
				DiverStatus status;
				status = DiverStatus.valueOf((Integer) rvo.get("Status", Integer.class));
				Integer estatus = (Integer) rvo.getValue("ExtendedStatus", Integer.class);
				// A missing DiveNumber becomes 0 below, and a missing ExtendedStatus or
				// StatusString becomes null.
				Integer diveNumber = (Integer) rvo.getValue("DiveNumber", Integer.class);
				Object descr = rvo.getValue("StatusString");
				return new CheckResult(
						status,
						estatus == null ? null : DiverStatus2.valueOf(estatus),
						diveNumber == null ? 0 : diveNumber,
						descr == null ? null : DCELString.toJavaString(descr));
			} else {
				// Any other shape, null included, is reported with the value in the message.
				throw new IllegalArgumentException(rv + ": unexpected return type");
			}
		} catch (IllegalArgumentException ex) {
			throw new InvalidRulesetException(getRulesetName() +
					": " + func +
					": invalid return value: " + ex.getMessage());
		}
	}

	@Override
	@SuppressWarnings("exports")
	public CheckResult checkDiver(Event event, Diver diver)
	{
		return parseCheckResult("CheckDiver", call("CheckDiver",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDiver(cc, diver, event.isSyncro())));
	}

	@Override
	@SuppressWarnings("exports")
	public CheckResult checkDiveList(Event event, Diver diver,
			DiveList diveList)
	{
		// The diver is wrapped and handed to the dive list wrapper rather than passed as a
		// separate argument.
		return parseCheckResult("CheckDivelist", call("CheckDivelist",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDiveList(cc, diveList, event.isSyncro(),
					new DCELDiver(cc, diver, event.isSyncro()))));
	}

	@Override
	@SuppressWarnings("exports")
	public List<DiveListDive> getDiveList(Event event)
	{
		Object[] o = callForArray("Series_DiveList", Variables.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
		List<DiveListDive> rv = new ArrayList<>(o.length);
		// The whole loop is in one try, so the first bad entry aborts the list and no partial
		// result is returned.
		try {
			for (Object d_ : o) {
				Variables dive = (Variables) d_;
				int diver = (Integer) dive.get("Diver", Integer.class);
				if (diver < 0 || diver > 1) {
					throw new IllegalArgumentException("invalid diver " + diver);
				}
				int diveNumber = (Integer) dive.get("DiveNumber", Integer.class);
				if (diveNumber < 0) {
					throw new IllegalArgumentException("invalid dive " + diveNumber);
				}
				String divestr = DCELString.toJavaString(dive.get("Dive"));
				String height;
				// Presence is probed with getValue before the required-style get, so a missing key
				// gives null instead of an error.
				if (dive.getValue("Height") != null) {
					height = DCELString.toJavaString(dive.get("Height"));
				} else {
					height = null;
				}
				String dd;
				if (dive.getValue("DD") != null) {
					dd = DCELString.toJavaString(dive.get("DD"));
				} else {
					dd = null;
				}
				rv.add(new DiveListDive(diver, diveNumber, divestr, height, dd));
			}
			return rv;
		} catch (IllegalArgumentException ex) {
			throw new InvalidRulesetException(getRulesetName() + 
					": Series_DiveList: invalid return value: " + 
					ex.getMessage());
		}
	}

	@Override
	public void setEventProperty(Event event, int propId)
	{
		// The Boolean result is discarded, but callForBoolean still rejects a non-boolean return.
		callForBoolean("Set_Event_Property",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				(Integer) propId);
	}

	@Override
	public void setDiverProperty(Event event, Diver diver, int propId)
	{
		callForBoolean("Set_Diver_Property",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDiver(cc, diver, event.isSyncro()),
				(Integer) propId);
	}

	@Override
	public boolean nextPhase(Event event)
	{
		return callForBoolean("Series_NextPhase",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	public boolean checkJudges(Event event)
	{
		return callForBoolean("CheckJudges",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event));
	}

	@Override
	public int getDiverDifference(Event event, Diver diver, Diver toDiver)
	{
		return callForInteger("DiverDifference",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDiver(cc, diver, event.isSyncro()),
				new DCELDiver(cc, toDiver, event.isSyncro()));
	}

	@Override
	public int[] analyseSyncroResults(Event event, Dive dive)
	{
		Object[] rv_ = callForArray("Analyse_SyncroResults", Integer.class,
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				new DCELDive(cc, dive, event.isSyncro()));
		if (rv_.length != 3) {
			throw new InvalidRulesetException(getRulesetName() +
					": Analyse_SyncroResults: invalid return value");
		}
		int[] rv = new int[3];
		rv[0] = (Integer) rv_[0];
		rv[1] = (Integer) rv_[1];
		rv[2] = (Integer) rv_[2];
		return rv;
	}

	@Override
	public int calculateAwardResult(Event event, int dd, int award)
	{
		return callForInteger("Analyse_Judge",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				(Integer) dd,
				(Integer) award);
	}

	@Override
	@SuppressWarnings("exports")
	public int calculateTechnicalAwardResult(Event event, int dd, int award)
	{
		return callForInteger("Analyse_TechnicalJudge",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				(Integer) dd,
				(Integer) award);
	}

	@Override
	@SuppressWarnings("exports")
	public int calculateSyncroAwardResult(Event event, int dd, int award)
	{
		return callForInteger("Analyse_SyncroJudge",
				DCELSeries.fromEventFormat(event.getEventFormat()),
				new DCELEvent(cc, event),
				(Integer) dd,
				(Integer) award);
	}

	@Override
	@SuppressWarnings("exports")
	public boolean isPhaseResultSignificant(EventFormat format, int phase)
	{
		if (!hasFunction("Series_SignificantPhases")) {
			return false;
		}
		// Only the series is passed here, with no null placeholder for an event.
		Object[] rv = callForArray("Series_SignificantPhases", Integer.class,
			DCELSeries.fromEventFormat(format));
		for (Object rvo : rv) {
			if (phase == (Integer) rvo) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getDiveListTypeOfPhase(EventFormat series, int phase)
	{
		Object[] o = callForArray("Series_Divelists", Variables.class,
				DCELSeries.fromEventFormat(series),
				null);
		for (Object speco : o) {
			Variables spec = (Variables) speco;
			try {
				// Phases is optional, so a divelist without it never matches any phase.
				Object[] phases = (Object[]) spec.getValue("Phases", Object[].class);
				if (phases != null) {
					for (Object p : phases) {
						if (phase == (Integer) p) {
							return (Integer) spec.get("ID", Integer.class);
						}
					}
				}
			} catch (IllegalArgumentException ex) {
				throw new InvalidRulesetException(getRulesetName() + 
						": Series_Divelists: invalid return value: " + 
						ex.getMessage());
			}
		}
		return 0;
	}
}
