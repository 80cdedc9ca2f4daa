/*
 * Builds the series argument for script functions: a Variables object with five typed attributes
 * filled from an EventFormat.
 */
package raltavio.raltavio.dcel;

import dcel.VariableDecl;
import dcel.Variables;

import raltavio.raltavio.EventFormat;
import raltavio.raltavio.EventType;

import static dcel.DCELType.BOOLEAN;
import static dcel.DCELType.INTEGER;

/**
 * The series object, the first argument of the script functions.
 */
public class DCELSeries
{
    /**
     * Declares the attribute names and types once; each call of fromEventFormat creates a new
     * Variables from them.
     */
    private static final VariableDecl[] seriesAttrs =
        {
            VariableDecl.newVar("Series", INTEGER),
            VariableDecl.newVar("Type", INTEGER),
            VariableDecl.newVar("Phase", INTEGER),
            VariableDecl.newVar("Syncro", BOOLEAN),
            VariableDecl.newVar("Team", BOOLEAN),
        };

    public static Variables fromEventFormat(EventFormat f) {
        Variables v = new Variables(seriesAttrs);
        v.set("Series", f.series);
        v.set("Type", f.type);
        v.set("Phase", f.phase);
        // Syncro and Team both derive from the single event type, so at most one of them is true.
        v.set("Syncro", f.eventType == EventType.SYNCRO);
        v.set("Team", f.eventType == EventType.TEAM);
        return v;
    }

    private DCELSeries() {
    }
}
