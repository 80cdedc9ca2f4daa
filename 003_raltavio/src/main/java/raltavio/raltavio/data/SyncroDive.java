/*
 * Persistent state of one SyncroDive row in table SDIVE, sharing its pk with a Dive. The d_ fields
 * describe the dive and are copied to or from a DiveDescr. A value of 255 in dd1, dd2, dState or
 * dHeight marks that value as unset, and isDiveValid, isEmpty and isValid test for it. Only board1
 * is stored, and the second board is always read as its opposite.
 */
package raltavio.raltavio.data;

import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.DiveHeight;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name="SDIVE")
public class SyncroDive implements Serializable {

    @Id
    private int pk;
    
    private int dd1;
    
    private int dd2;

    @Column(name="aw_max_award2")
    private int awMaxAward2;
    
    @Column(name="aw_penalty2")
    private int awPenalty2;
    
    /**
     * Only the first board is stored: 0 means board 1 is A and board 2 is B, and 1 means the
     * reverse. Any other value makes all four isBoard checks false, yet both name getters still
     * return "B" and getBoard2 returns 0.
     */
    private int board1;


    @Column(name="d_state")
    private int dState;
    
    @Column(name="d_direction")
    private int dDirection;
    
    @Column(name="d_position")
    private int dPosition;
    
    @Column(name="d_somersaults")
    private int dSomersaults;
    
    @Column(name="d_twists")
    private int dTwists;
    
    @Column(name="d_armstand")
    private int dArmstand;
    
    @Column(name="d_flying")
    private int dFlying;

    @Column(name="d_height")
    private int dHeight;
    
    @Column(name="aw_max_award_s")
    private int awMaxAwardS;
    
    @Column(name="aw_penalty_s")
    private int awPenaltyS;
    
    public SyncroDive() {
    }
    
    /**
     * Takes the Dive's pk and sets both max award fields to 20 while the penalties stay 0, so the
     * new row counts as empty under isEmpty and not valid.
     */
    public SyncroDive(Dive dive) {
        this.pk = dive.getPk();
        this.awMaxAward2 = 20;
        this.awMaxAwardS = 20;
        // 255 marks an unset value
        this.dd1 = 255;
        this.dd2 = 255;
        this.dState = 255;
        this.dHeight = 255;
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getDd1() {
        return dd1;
    }

    public void setDd1(int dd1) {
        this.dd1 = dd1;
    }

    public int getDd2() {
        return dd2;
    }

    public void setDd2(int dd2) {
        this.dd2 = dd2;
    }

    public int getAwMaxAward2() {
        return awMaxAward2;
    }

    public void setAwMaxAward2(int awMaxAward2) {
        this.awMaxAward2 = awMaxAward2;
    }

    public int getAwPenalty2() {
        return awPenalty2;
    }

    public void setAwPenalty2(int awPenalty2) {
        this.awPenalty2 = awPenalty2;
    }

    public boolean isBoard1A() {
        return board1 == 0;
    }
    
    public boolean isBoard1B() {
        return board1 == 1;
    }
    
    public boolean isBoard2A() {
        return board1 == 1;
    }
    
    public boolean isBoard2B() {
        return board1 == 0;
    }
    
    public String getBoard1Name() {
        if (isBoard1A()) {
            return "A";
        }
        else {
            return "B";
        }
    }

    public String getBoard2Name() {
        if (isBoard2A()) {
            return "A";
        }
        else {
            return "B";
        }
    }

    public int getBoard1() {
        return board1;
    }

    public void setBoard1(int board1) {
        this.board1 = board1;
    }

    public int getBoard2() {
        if (board1 == 0) {
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Stores the opposite of board2 in board1: 0 stores 1, and any other value, such as 1 or 5,
     * stores 0, so getBoard2 reads back 1 after a 5.
     */
    public void setBoard2(int board2) {
        if (board2 == 0) {
            this.board1 = 1;
        }
        else {
            this.board1 = 0;
        }
    }

    public int getDState() {
        return dState;
    }

    public void setDState(int dState) {
        this.dState = dState;
    }

    public int getDDirection() {
        return dDirection;
    }

    public void setDDirection(int dDirection) {
        this.dDirection = dDirection;
    }

    public int getDPosition() {
        return dPosition;
    }

    public void setDPosition(int dPosition) {
        this.dPosition = dPosition;
    }

    public int getDSomersaults() {
        return dSomersaults;
    }

    public void setDSomersaults(int dSomersaults) {
        this.dSomersaults = dSomersaults;
    }

    public int getDTwists() {
        return dTwists;
    }

    public void setDTwists(int dTwists) {
        this.dTwists = dTwists;
    }

    public int getDArmstand() {
        return dArmstand;
    }

    public void setDArmstand(int dArmstand) {
        this.dArmstand = dArmstand;
    }

    public int getDFlying() {
        return dFlying;
    }

    public void setDFlying(int dFlying) {
        this.dFlying = dFlying;
    }

    public int getDHeight() {
        return dHeight;
    }

    public void setDHeight(int dHeight) {
        this.dHeight = dHeight;
    }

    /**
     * Writes every dive field into the given descriptor and returns that same object. Armstand and
     * flying are true only for a stored 1, and the height goes through DiveHeight.valueOf,
     * including the 255 marker.
     */
    public DiveDescr getDiveDescr(DiveDescr descr) {
        descr.type = dState;
        descr.direction = dDirection;
        descr.position = dPosition;
        descr.somersaults = dSomersaults;
        descr.twists = dTwists;
        descr.armstand = (dArmstand == 1);
        descr.flying = (dFlying == 1);
        descr.height = DiveHeight.valueOf(dHeight);
        return descr;
    }
    
    public DiveDescr getDiveDescr() {
        return getDiveDescr(new DiveDescr());
    }
    
    /**
     * Maps the two flags to 1 or 0 and leaves height, dd1, dd2 and board1 as they were, so the
     * height has to be set separately through setDiveHeight.
     */
    public void setDive(DiveDescr descr) {
        dState = descr.type;
        dDirection = descr.direction;
        dPosition = descr.position;
        dSomersaults = descr.somersaults;
        dTwists = descr.twists;
        dArmstand = descr.armstand ? 1 : 0;
        dFlying = descr.flying ? 1 : 0;
    }

    /**
     * Leaves this row's pk, max award fields and penalties unchanged.
     */
    public void setDive(SyncroDive other) {
        dState = other.dState;
        dDirection = other.dDirection;
        dPosition = other.dPosition;
        dSomersaults = other.dSomersaults;
        dTwists = other.dTwists;
        dArmstand = other.dArmstand;
        dFlying = other.dFlying;
        dHeight = other.dHeight;
        dd1 = other.dd1;
        dd2 = other.dd2;
        board1 = other.board1;
    }

    /**
     * Marks only the dive as unset and keeps dHeight, so afterwards isDiveValid and isValid are
     * false, while isEmpty is true only if the height was already 255.
     */
    public void clearDive() {
        dState = 255;
    }

    public DiveHeight getDiveHeight() {
        return DiveHeight.valueOf(dHeight);
    }

    /**
     * A null height stores the 255 marker; otherwise the enum's value field is stored.
     */
    public void setDiveHeight(DiveHeight height) {
        if (height == null) {
            this.dHeight = 255;
        } else {
            this.dHeight = height.value;
        }
    }

    public String getHeightString() {
        DiveHeight diveHeight = getDiveHeight();
        if (diveHeight != null) {
            return diveHeight.toString();
        }
        return null;
    }

    public String getHeightString(char decimalSeparator) {
        DiveHeight diveHeight = getDiveHeight();
        if (diveHeight != null) {
            return diveHeight.toString(decimalSeparator);
        }
        return null;
    }

    public boolean isDiveValid() {
        return (dState != 255);
    }

    public int getAwPenaltyS() {
        return awPenaltyS;
    }

    public void setAwPenaltyS(int awPenaltyS) {
        this.awPenaltyS = awPenaltyS;
    }

    public int getAwMaxAwardS() {
        return awMaxAwardS;
    }

    public void setAwMaxAwardS(int awMaxAwardS) {
        this.awMaxAwardS = awMaxAwardS;
    }

    /**
     * isEmpty needs both dState and dHeight unset, and isValid needs both set, so a row with just
     * one of them at 255 is neither empty nor valid.
     */
    public boolean isEmpty() {
        return dState == 255 && dHeight == 255;
    }

    public boolean isValid() {
        return dState != 255 && dHeight != 255;
    }
    
}
