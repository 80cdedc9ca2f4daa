package raltavio.raltavio.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

/**
 * Team is a either a team in competition or synchro club or a country.
 */
public class Team implements Serializable {
    
    public static final String SEQUENCE = "TEAM";
    public static final String NATIONALITY_CUSTOM = "CUSTOM";
    
    @Id
    @Column(nullable=false)
    private Integer pk;

    @Column(nullable=false, name="comp_pk")
    private Integer compPk;

    /**
     * Stored as 1 or 0; only 1 reads as true.
     */
    @Column(name="ok_to_compete")
    private int okToCompete;
    
    @Column(length=100)
    private String name;
    
    @Column(name="short_name", length=12)
    private String shortName;
    
    @Column(name="comment", length=1000)
    private String comment;
    
    /**
     * A non-null value makes this team a country. The setters keep a country from having a parent
     * team.
     */
    @Column(name="nationality", length=6)
    private String nationality;
    
    @Column(name="parent_team_pk")
    private Integer parentTeamPk;
    
    @Column(length=36)
    private String uid;
    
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

    public boolean getOkToCompete() {
        return okToCompete == 1;
    }

    public void setOkToCompete(boolean okToCompete) {
        this.okToCompete = (okToCompete ? 1 : 0);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isNationality() {
        return this.nationality != null;
    }
    
    public boolean isCustomNationality() {
        return NATIONALITY_CUSTOM.equals(nationality);
    }
    
    public String getNationality() {
        return nationality;
    }

    /**
     * Checked against the parent already set, so a club must drop its parent before it can become
     * a country. Clearing the nationality is always allowed.
     */
    public void setNationality(String nationality) {
        if (nationality != null && parentTeamPk != null) {
            throw new IllegalStateException("nationality can not have parent");
        }
        this.nationality = nationality;
    }

    /**
     * Team pk of the parent team. If {@code null} this team IS a parent.
     */
    public Integer getParentTeamPk() {
        return parentTeamPk;
    }

    /**
     * Team pk of the parent team. If {@code null} this team IS a parent.
     */
    public void setParentTeamPk(Integer parentTeamPk) {
        // For a country, null is accepted and leaves the field untouched; any other value throws.
        if (!isNationality()) {
            this.parentTeamPk = parentTeamPk;
        } else {
            if (parentTeamPk != null) {
                throw new IllegalArgumentException("nationality can not have parent");
            }
        }
    }

    /**
     * Returns {@code true} if given team is related to this team.
     * This teams {@link #parentTeamPk} equals other teams {@code pk}
     * or other teams {@link #parentTeamPk} equals this teams {@code pk}
     * and thus the teams are related.
     */
    public boolean isRelatedTo(Team other) {
        // Needs a non-null pk on the other team, and on this team unless the first check matches,
        // or equals throws NullPointerException. Teams that only share a parent are not related.
        if (other == null) {
            return false;
        }
        if (other.pk.equals(parentTeamPk)) {
            return true;
        }
        if (pk.equals(other.parentTeamPk)) {
            return true;
        }
        return false;
    }
    
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    
}
