/*
 * Persistent schedule entry of a competition, keyed by pk and linked through the required compPk,
 * with an optional title and description. Start and end are kept as whole seconds since the epoch
 * in Long fields. The Date accessors convert to and from milliseconds, while the Long setters
 * store seconds unchanged.
 */
package raltavio.raltavio.data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;

public class Schedule implements Serializable {
    
    public static final String SEQUENCE = "SCHEDULE";
    
    @Id
    @Column(nullable=false)
    private Integer pk;
    
    @Column(nullable=false, name = "comp_pk")
    private Integer compPk;
    
    @Column(length=100)
    private String title;
    
    @Column(length=1000)
    private String description;
    
    /**
     * Holds seconds, not milliseconds; the mapping declares start and end non-null, but both
     * fields stay null until set.
     */
    @Column(nullable=false)
    private Long start;
    
    @Column(nullable=false)
    private Long end;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Multiplies the stored seconds by 1000, so a stored 1700 gives a Date at 1700000 ms; null
     * stays null.
     */
    public Date getStart() {
        if (start != null) {
            return new Date(start*1000);
        }
        return null;
    }

    public void setStart(Date start) {
        if (start != null) {
            // Integer division drops the sub-second part: a Date at 1500 ms stores 1, which
            // getStart turns back into a Date at 1000 ms.
            this.start = start.getTime() / 1000;
        }
        else {
            this.start = null;
        }
    }
    
    /**
     * Takes seconds directly, with no conversion.
     */
    public void setStart(Long start) {
        this.start = start;
    }

    public Date getEnd() {
        if (end != null) {
            return new Date(end*1000);
        }
        return null;
    }

    public void setEnd(Date end) {
        if (end != null) {
            this.end = end.getTime() / 1000;
        }
        else {
            this.end = null;
        }
    }
    
    public void setEnd(Long end) {
        this.end = end;
    }
}
