/*
 * Persistent header record for one competition: name, place, officials, rulesets, dates, time zone
 * and identifiers. Dates are stored as whole seconds since the epoch and converted to and from
 * Date in the accessors. The high board is stored as an integer code that is mapped through
 * DiveHeight. getDate builds the display date and prefers a free-text legacy date whenever one is
 * set.
 */
package raltavio.raltavio.data;

import raltavio.raltavio.DiveHeight;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;

public class Competition implements Serializable {
	@Id @Column(nullable=false) private Integer pk;
	@Column(name="high_board") private Integer highBoard; // see DiveHeight
	@Column(length=100) private String name;
	@Column(length=100) private String place;
	@Column(name="legacy_date", length=100) private String legacyDate;
	@Column(length=100) private String referee;
	@Column(length=100) private String ruleset;
	@Column(name="ts_ruleset", length=100) private String tsRuleset;
	@Column(name="start_date") private Long startDate;
	@Column(name="end_date") private Long endDate;
	/**
	 * 1 means the record was loaded from the old file format; any other value reads as false.
	 */
	@Column(name="old_file") private int oldFile;
	@Column(name="file_owner", length=100) private String fileOwner;
	@Column(name="web_id", length=100) private String webId;
	@Column(name="timezone", length=100) private String timezone;
	@Column(length=36) private String uid;
	
	/**
	 * No-argument constructor used for persistence; every field stays unset.
	 */
	public Competition() {}
	
	/**
	 * Initialises a new competition with pk 1, the 10 m high board, start and end at the current
	 * time, the default time-zone ID and a random UID.
	 */
	public Competition(boolean create) {
		this.pk = 1;
		setHighBoard(DiveHeight.HEIGHT_10);
		Date now = new Date();
		setStartDate(now);
		setEndDate(now);
		TimeZone tz = TimeZone.getDefault();
		if(tz != null)
			setTimezone(tz.getID());
		// A random UUID string is 36 characters long, which matches the column length.
		this.uid = UUID.randomUUID().toString();
	}
	
	public Integer getPk() {
		return pk;
	}
	public void setPk(Integer pk) {
		this.pk = pk;
	}
	public DiveHeight getHighBoard() {
		return DiveHeight.valueOf(highBoard);
	}
	public void setHighBoard(DiveHeight highBoard) {
		this.highBoard = highBoard.getValue();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public String getLegacyDate() {
		return legacyDate;
	}
	public void setLegacyDate(String legacyDate) {
		this.legacyDate = legacyDate;
	}
	public String getReferee() {
		return referee;
	}
	public void setReferee(String referee) {
		this.referee = referee;
	}
	public String getRuleset() {
		return ruleset;
	}
	public void setRuleset(String ruleset) {
		this.ruleset = ruleset;
	}
	public String getTsRuleset() {
		return tsRuleset;
	}
	public void setTsRuleset(String tsRuleset) {
		this.tsRuleset = tsRuleset;
	}
	public Date getStartDate() {
		if(startDate != null) {
			// Stored seconds are scaled back to milliseconds, and the 1000L factor keeps the
			// multiplication in long arithmetic.
			return new Date(startDate * 1000L);
		} else {
			return null;
		}
	}
	public void setStartDate(Date startDate) {
		if(startDate != null) {
			// Truncates to whole seconds: 1500 ms is stored as 1 and reads back as 1000 ms. The
			// end-date setter works the same way.
			this.startDate = startDate.getTime() / 1000;
		} else {
			this.startDate = null;
		}
	}
	public Date getEndDate() {
		if(endDate != null) {
			return new Date(endDate * 1000L);
		} else {
			return null;
		}
	}
	public void setEndDate(Date endDate) {
		if(endDate != null) {
			this.endDate = endDate.getTime() / 1000;
		} else {
			this.endDate = null;
		}
	}
	public String getDate(Locale locale) {
		// A legacy date, when present, wins over the stored start and end dates.
		if(legacyDate != null) {
			return legacyDate;
		} else if(startDate != null) {
			DateFormat dateFmt = DateFormat.getDateInstance(
					DateFormat.SHORT, locale);
			// Compares the stored seconds, so a start and end in the same second print as one
			// date. Otherwise the result is "start - end" in the locale's short style.
			if(endDate != null && !startDate.equals(endDate)) {
				return dateFmt.format(getStartDate()) + " - " + dateFmt.format(getEndDate());
			} else {
				return dateFmt.format(getStartDate());
			}
		} else {
			// With no dates at all, the result is an empty string rather than null.
			return "";
		}
	}
	
	public boolean isLoadedFromOldFileFormat() {
		return oldFile == 1;
	}
	
	public void setOldFile(boolean oldFile) {
		this.oldFile = oldFile ? 1 : 0;
	}
	
	public String getFileOwner() {
		return fileOwner;
	}
	
	public void setFileOwner(String fileOwner) {
		this.fileOwner = fileOwner;
	}
	
	public String getWebId() {
		return webId;
	}
	
	public void setWebId(String webId) {
		this.webId = webId;
	}
	
	public String getTimezone() {
		return timezone;
	}
	
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
}
