/*
 * A persisted entry of a diver or team in one event of a competition. It holds up to four
 * participant keys, the dive list key, start position, rank, result, start points and a bitmask of
 * status flags. Participant keys of null or 0 both count as absent, and the membership, collection
 * and comparison helpers all follow that rule. Properties, event and name are transient caches,
 * loaded on first request through a DiverCtrl and never persisted or cloned.
 */
package raltavio.raltavio.data;

import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.Property;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Transient;

public class Diver implements Serializable {
	public static final String SEQUENCE = "DIVER";

	/**
	 * Status bits combined in flags. Aborted, qualified, disqualified, invalid dive list and
	 * outsider have their own getters and setters here; the other bits are reachable only through
	 * getFlags and setFlags.
	 */
	public static final int FLAG_ABORTED           = 0x01;
	public static final int FLAG_QUALIFIED         = 0x02;
	public static final int FLAG_DISQUALIFIED      = 0x04;
	public static final int FLAG_TOO_HIGH_DD       = 0x10;
	public static final int FLAG_INVALID_DIVELIST  = 0x20;
	public static final int FLAG_ILLEGAL_AGE       = 0x40;
	public static final int FLAG_OUTSIDER          = 0x80;


	@Id
	private Integer pk;
	@Column(name="comp_pk", nullable=false)
	private Integer compPk;
	@Column(name="event_pk",nullable=false)
	private Integer eventPk;
	@Column(name="ptcpn1_pk", nullable=false)
	private Integer ptcpn1Pk;
	@Column(name="ptcpn2_pk",nullable=false)
	private Integer ptcpn2Pk;
	@Column(name="ptcpn3_pk", nullable=true)
	private Integer ptcpn3Pk;
	@Column(name="ptcpn4_pk",nullable=true)
	private Integer ptcpn4Pk;
	@Column(name="dl_pk"   ,nullable=false)
	private Integer dlPk;
	private int     position;
	private int     rank;
	private int     result;
	@Column(name="start_points")
	private int     startPoints;
	private int     flags;

	/**
	 * Transient caches: not persisted, and left null in clones so each copy loads its own.
	 */
	@Transient
	private List<Property> properties;

	@Transient
	private Event event;

	@Transient
	private String name;

	/**
	 * Copies every persisted field into a new instance; the cached properties, event and name are
	 * not copied and reload on first use.
	 */
	@Override
	public Diver clone() {
		Diver copy = new Diver();

		copy.pk = pk;
		copy.compPk = compPk;
		copy.eventPk = eventPk;
		copy.ptcpn1Pk = ptcpn1Pk;
		copy.ptcpn2Pk = ptcpn2Pk;
		copy.ptcpn3Pk = ptcpn3Pk;
		copy.ptcpn4Pk = ptcpn4Pk;
		copy.dlPk = dlPk;
		copy.position = position;
		copy.rank = rank;
		copy.result = result;
		copy.startPoints = startPoints;
		copy.flags = flags;

		return copy;
	}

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
	public Integer getEventPk() {
		return eventPk;
	}
	public void setEventPk(Integer eventPk) {
		this.eventPk = eventPk;
	}
	public Integer getPtcpn1Pk() {
		return ptcpn1Pk;
	}
	/**
	 * A key of 0 is treated the same as null, as having no participant in that slot.
	 */
	public boolean hasPtcpn1() {
		return ptcpn1Pk != null && ptcpn1Pk != 0;
	}
	public void setPtcpn1Pk(Integer ptcpn1Pk) {
		this.ptcpn1Pk = ptcpn1Pk;
	}
	public Integer getPtcpn2Pk() {
		return ptcpn2Pk;
	}
	public boolean hasPtcpn2() {
		return ptcpn2Pk != null && ptcpn2Pk != 0;
	}
	public void setPtcpn2Pk(Integer ptcpn2Pk) {
		this.ptcpn2Pk = ptcpn2Pk;
	}
	public Integer getPtcpn3Pk() {
		return ptcpn3Pk;
	}
	public boolean hasPtcpn3() {
		return ptcpn3Pk != null && ptcpn3Pk != 0;
	}
	public void setPtcpn3Pk(Integer ptcpn3Pk) {
		this.ptcpn3Pk = ptcpn3Pk;
	}
	public Integer getPtcpn4Pk() {
		return ptcpn4Pk;
	}
	public boolean hasPtcpn4() {
		return ptcpn4Pk != null && ptcpn4Pk != 0;
	}
	public void setPtcpn4Pk(Integer ptcpn4Pk) {
		this.ptcpn4Pk = ptcpn4Pk;
	}
	/**
	 * Absent slots are skipped, so a set containing 0 or null never matches them.
	 */
	public boolean isPtcpnOneOf(Collection<Integer> ptcpnSet) {
		if(hasPtcpn1() && ptcpnSet.contains(getPtcpn1Pk())) {
			return true;
		}
		if(hasPtcpn2() && ptcpnSet.contains(getPtcpn2Pk())) {
			return true;
		}
		if(hasPtcpn3() && ptcpnSet.contains(getPtcpn3Pk())) {
			return true;
		}
		if(hasPtcpn4() && ptcpnSet.contains(getPtcpn4Pk())) {
			return true;
		}
		return false;
	}
	/**
	 * Clears the collection first, then fills it. Keys go in slot order 1 to 4; a List keeps
	 * duplicates while a Set collapses them.
	 */
	public <T extends Collection<Integer>> T getPtcpnPks(T set) {
		set.clear();
		return addPtcpnPks(set);
	}
	public <T extends Collection<Integer>> T addPtcpnPks(T set) {
		if(hasPtcpn1()) {
			set.add(getPtcpn1Pk());
		}
		if(hasPtcpn2()) {
			set.add(getPtcpn2Pk());
		}
		if(hasPtcpn3()) {
			set.add(getPtcpn3Pk());
		}
		if(hasPtcpn4()) {
			set.add(getPtcpn4Pk());
		}
		return set;
	}
	/**
	 * An absent slot matches only null: with ptcpn1Pk of 0, isPtcpn1(null) is true but isPtcpn1(0)
	 * is false.
	 */
	public boolean isPtcpn1(Integer pk) {
		if(hasPtcpn1()) {
			return getPtcpn1Pk().equals(pk);
		} else {
			return pk == null;
		}
	}

	public boolean isPtcpn2(Integer pk) {
		if(hasPtcpn2()) {
			return getPtcpn2Pk().equals(pk);
		} else {
			return pk == null;
		}
	}

	public boolean isPtcpn3(Integer pk) {
		if(hasPtcpn3()) {
			return getPtcpn3Pk().equals(pk);
		} else {
			return pk == null;
		}
	}

	public boolean isPtcpn4(Integer pk) {
		if(hasPtcpn4()) {
			return getPtcpn4Pk().equals(pk);
		} else {
			return pk == null;
		}
	}

	public Integer getDlPk() {
		return dlPk;
	}
	public void setDlPk(Integer dlPk) {
		this.dlPk = dlPk;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getRank() {
		return rank;
	}
	/**
	 * A rank of 0 or below means no rank has been assigned.
	 */
	public boolean hasRank() {
		return rank > 0;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public int getStartPoints() {
		return startPoints;
	}
	public void setStartPoints(int startPoints) {
		this.startPoints = startPoints;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isAborted() {
		return (flags & FLAG_ABORTED) == FLAG_ABORTED;
	}

	public boolean isDisqualified() {
		return (flags & FLAG_DISQUALIFIED) == FLAG_DISQUALIFIED;
	}

	/**
	 * True if either the aborted or the disqualified bit is set.
	 */
	public boolean isStopped() {
		return (flags & (FLAG_ABORTED|FLAG_DISQUALIFIED)) != 0;
	}

	public boolean isQualified() {
		return (flags & FLAG_QUALIFIED) == FLAG_QUALIFIED;
	}

	public boolean isOutsider() {
		return (flags & FLAG_OUTSIDER) == FLAG_OUTSIDER;
	}

	public boolean isInvalid() {
		return (flags & FLAG_INVALID_DIVELIST) == FLAG_INVALID_DIVELIST;
	}

	/**
	 * Each setter sets or clears only its own bit and leaves the other flags unchanged.
	 */
	public void setOutsider(boolean flag) {
		if(flag) {
			flags |= FLAG_OUTSIDER;
		} else {
			flags &= ~FLAG_OUTSIDER;
		}
	}

	public void setQualified(boolean flag) {
		if(flag) {
			flags |= FLAG_QUALIFIED;
		} else {
			flags &= ~FLAG_QUALIFIED;
		}
	}

	public void setAborted(boolean flag) {
		if(flag) {
			flags |= FLAG_ABORTED;
		} else {
			flags &= ~FLAG_ABORTED;
		}
	}

	public void setDisqualified(boolean flag) {
		if(flag) {
			flags |= FLAG_DISQUALIFIED;
		} else {
			flags &= ~FLAG_DISQUALIFIED;
		}
	}

	public void setInvalid(boolean flag) {
		if(flag) {
			flags |= FLAG_INVALID_DIVELIST;
		} else {
			flags &= ~FLAG_INVALID_DIVELIST;
		}
	}

	/**
	 * Loads once and caches. The DiverCtrl passed on later calls is ignored until
	 * propertiesChanged clears the cache, and a null result is fetched again on the next call.
	 */
	public List<Property> getProperties(DiverCtrl dc) {
		if(properties == null) {
			properties = dc.getProperties(this);
		}

		return properties;
	}

	public void propertiesChanged() {
		properties = null;
	}

	/**
	 * Cached after the first non-null lookup; nothing in this class resets it.
	 */
	public Event getEvent(DiverCtrl dc) {
		if(event == null) {
			event = dc.getEvent(this);
		}

		return event;
	}

	/**
	 * The name is cached regardless of format, so a later call with a different NameFormat still
	 * returns the first formatted name.
	 */
	public String getName(DiverCtrl dc, NameFormat fmt) {
		if(name == null) {
			name = dc.getName(this, fmt);
		}

		return name;
	}

	/**
	 * Compares start positions only, so two divers with equal positions are each not before the
	 * other.
	 */
	public boolean isBefore(Diver other) {
		return this.position < other.position;
	}

}
