/*
 * Persistent name and value pair linked to another record through the required ptcpnPk column and
 * stored in table participant_md. The name holds up to 100 characters, and the value holds up to
 * 1000 in a column named val.
 */
package raltavio.raltavio.data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name="participant_md")
public class ParticipantMetadata implements Serializable {

    public static final String SEQUENCE = "PARTICIPANT_MD";
    
    @Id
    @Column(nullable=false)
    private Integer pk;
    
    @Column(name="ptcpn_pk", nullable=false)
    private Integer ptcpnPk;
    
    @Column(length=100)
    private String name;
    
    @Column(name="val", length=1000)
    private String value;

    /**
     * No-argument constructor; every field starts null and is filled through the setters.
     */
    public ParticipantMetadata() {
    }
    
    public Integer getPk() {
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public Integer getPtcpnPk() {
        return ptcpnPk;
    }

    public void setPtcpnPk(Integer ptcpnPk) {
        this.ptcpnPk = ptcpnPk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
