/*
 * Converts dive descriptions to and from dcel Variables objects. Three declaration sets share the
 * same nine base attributes: one has only these, one adds MaxAward and Penalty, and one adds DD
 * and Board on top. Each fromDiveDescr overload picks one set and fills every name it declares.
 * toDiveDescr reads back the stored attributes except Twisted, which is derived from Twists, and
 * ignores MaxAward, Penalty, DD and Board.
 */
package raltavio.raltavio.dcel;

import dcel.VariableDecl;
import dcel.Variables;

import raltavio.raltavio.DiveDescr;
import raltavio.raltavio.DiveHeight;

import static dcel.DCELType.BOOLEAN;
import static dcel.DCELType.INTEGER;

public class DCELDiveData
{
    /**
     * Base attributes, used by the one-argument fromDiveDescr.
     */
    private static final VariableDecl[] diveAttrs =
        {
            VariableDecl.newVar("State", INTEGER),
            VariableDecl.newVar("Direction", INTEGER),
            VariableDecl.newVar("FlightPos", INTEGER),
            VariableDecl.newVar("Somersaults", INTEGER),
            VariableDecl.newVar("Twists", INTEGER),
            VariableDecl.newVar("Height", INTEGER),
            VariableDecl.newVar("Armstand", BOOLEAN),
            VariableDecl.newVar("Flying", BOOLEAN),
            VariableDecl.newVar("Twisted", BOOLEAN),
        };

    /**
     * Base attributes plus award limit and penalty, used by the three-argument overload for single
     * dives.
     */
    private static final VariableDecl[] diveAttrs2 =
        {
            VariableDecl.newVar("State", INTEGER),
            VariableDecl.newVar("Direction", INTEGER),
            VariableDecl.newVar("FlightPos", INTEGER),
            VariableDecl.newVar("Somersaults", INTEGER),
            VariableDecl.newVar("Twists", INTEGER),
            VariableDecl.newVar("Height", INTEGER),
            VariableDecl.newVar("Armstand", BOOLEAN),
            VariableDecl.newVar("Flying", BOOLEAN),
            VariableDecl.newVar("Twisted", BOOLEAN),
            VariableDecl.newVar("MaxAward", INTEGER),
            VariableDecl.newVar("Penalty", INTEGER),
        };

    /**
     * Adds DD and Board for one diver of a synchronised pair, used by the five-argument overload.
     */
    private static final VariableDecl[] diveAttrs3 =
        {
            VariableDecl.newVar("State", INTEGER),
            VariableDecl.newVar("Direction", INTEGER),
            VariableDecl.newVar("FlightPos", INTEGER),
            VariableDecl.newVar("Somersaults", INTEGER),
            VariableDecl.newVar("Twists", INTEGER),
            VariableDecl.newVar("Height", INTEGER),
            VariableDecl.newVar("Armstand", BOOLEAN),
            VariableDecl.newVar("Flying", BOOLEAN),
            VariableDecl.newVar("Twisted", BOOLEAN),
            VariableDecl.newVar("MaxAward", INTEGER),
            VariableDecl.newVar("Penalty", INTEGER),

            VariableDecl.newVar("DD", INTEGER),
            VariableDecl.newVar("Board", INTEGER),
        };

    /**
     * Fills the same base attributes as the one-argument overload, plus the given maximum award
     * and penalty.
     */
    public static Variables fromDiveDescr(DiveDescr dd, int max, int penalty) {
        Variables obj = new Variables(diveAttrs2);
        obj.set("State", dd.type);
        obj.set("Direction", dd.direction);
        obj.set("FlightPos", dd.position);
        obj.set("Somersaults", dd.somersaults);
        obj.set("Twists", dd.twists);
        if (dd.height != null) {
            obj.set("Height", dd.height.value);
        }
        else {
            // 255 stands for no height
            obj.set("Height", 255);
        }
        obj.set("Armstand", dd.armstand);
        obj.set("Flying", dd.flying);
        // Twisted is not held in DiveDescr but derived here: twists of 2 give true, twists of 0
        // give false.
        obj.set("Twisted", dd.twists > 0);
        obj.set("MaxAward", max);
        obj.set("Penalty", penalty);
        return obj;
    }

    /**
     * Like the three-argument overload, but also records the board and the degree of difficulty
     * for one synchronised diver.
     */
    public static Variables fromDiveDescr(DiveDescr dd, int max, int penalty, int board, int diff) {
        Variables obj = new Variables(diveAttrs3);
        obj.set("State", dd.type);
        obj.set("Direction", dd.direction);
        obj.set("FlightPos", dd.position);
        obj.set("Somersaults", dd.somersaults);
        obj.set("Twists", dd.twists);
        if (dd.height != null) {
            obj.set("Height", dd.height.value);
        }
        else {
            // 255 stands for no height
            obj.set("Height", 255);
        }
        obj.set("Armstand", dd.armstand);
        obj.set("Flying", dd.flying);
        obj.set("Twisted", dd.twists > 0);
        obj.set("MaxAward", max);
        obj.set("Penalty", penalty);

        obj.set("Board", board);
        obj.set("DD", diff);
        return obj;
    }

    public static Variables fromDiveDescr(DiveDescr dd) {
        Variables obj = new Variables(diveAttrs);
        obj.set("State", dd.type);
        obj.set("Direction", dd.direction);
        obj.set("FlightPos", dd.position);
        obj.set("Somersaults", dd.somersaults);
        obj.set("Twists", dd.twists);
        if (dd.height != null) {
            obj.set("Height", dd.height.value);
        }
        else {
            // 255 stands for no height
            obj.set("Height", 255);
        }
        obj.set("Armstand", dd.armstand);
        obj.set("Flying", dd.flying);
        obj.set("Twisted", dd.twists > 0);
        return obj;
    }

    /**
     * Accepts only a Variables object and throws IllegalArgumentException for anything else, null
     * included.
     */
    public static DiveDescr toDiveDescr(Object o) {
        if (o instanceof Variables) {
            Variables d = (Variables) o;
            DiveDescr dd = new DiveDescr();
            dd.type = d.get("State", Integer.class);
            dd.direction = d.get("Direction", Integer.class);
            dd.position = d.get("FlightPos", Integer.class);
            dd.somersaults = d.get("Somersaults", Integer.class);
            dd.twists = d.get("Twists", Integer.class);
            // Height is the only attribute read with getValue; a null value or 255 leaves the
            // height unset, matching the marker written by fromDiveDescr.
            Integer height = d.getValue("Height", Integer.class);
            if (height != null && height != 255) {
                dd.height = DiveHeight.valueOf(height);
                // A height that DiveHeight.valueOf cannot match yields null here and is turned
                // into an IllegalArgumentException naming the value.
                if (dd.height == null) {
                    throw new IllegalArgumentException(height + ": invalid height in dive data");
                }
            }
            dd.armstand = d.get("Armstand", Boolean.class);
            dd.flying = d.get("Flying", Boolean.class);
            return dd;
        }
        else {
            throw new IllegalArgumentException("not DiveData object");
        }
    }
}
