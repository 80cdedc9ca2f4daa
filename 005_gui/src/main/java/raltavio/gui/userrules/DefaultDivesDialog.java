/*
 * Shows one row per round with a dive field and a height field. The caller preloads fields with
 * setDive and setHeight by zero-based position, calls editDefaultDives, and on true reads the text
 * back with getDive and getHeight. Only heights are checked on approval, and dive text is kept as
 * typed.
 */
package raltavio.gui.userrules;

import raltavio.raltavio.DiveHeight;
import raltavio.gui.Dialog;
import raltavio.gui.Heading;
import raltavio.swing.Label;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;

public class DefaultDivesDialog extends Dialog {

    private final TextField[] diveFields, heightFields;
    private boolean approved;

    public DefaultDivesDialog(int rounds) {
        super("defaultDives.title");

        TableLayout layout = new TableLayout(getContentPane(), 2, 1);

        TableLayout.Group divesgrp;
        // The grid has one heading row plus one row per round, in three columns: round number,
        // dive, height. With rounds = 3 it uses rows 0 to 3.
        divesgrp = layout.addGroup(layout.newGroup(rounds+1, 3), 0, 0);

        diveFields = new TextField[rounds];
        heightFields = new TextField[rounds];
        divesgrp.addComponent(new Heading("diverprops.dive.label"), 0, 1);
        divesgrp.addComponent(new Heading("diverprops.height.label"), 0, 2);
        for (int i = 0; i < rounds; i++) {
            // Labels show one-based round numbers, while row 1+i holds array index i.
            divesgrp.addComponent(new Label(Integer.toString(i+1), false),
                    1+i, 0);
            diveFields[i] = (TextField)divesgrp.addComponent(new TextField(
                    "defaultDives.dive" + (i+1),
                    "", 7, 0, null), 1+i, 1);
            heightFields[i] = (TextField)divesgrp.addComponent(new TextField(
                    "defaultDives.height" + (i+1),
                    "", 4, 3, null), 1+i, 2);
        }

        createOkCancel(layout, layout.getRootGroup(), 1, 0);

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    public void setDive(int pos, String dive) {
        diveFields[pos].setText(dive);
    }

    public void setHeight(int pos, String height) {
        heightFields[pos].setText(height);
    }

    public String getDive(int pos) {
        return diveFields[pos].getText();
    }

    public String getHeight(int pos) {
        return heightFields[pos].getText();
    }

    /**
     * Needs rounds of at least one, since it focuses diveFields[0].
     */
    public boolean editDefaultDives() {
        setVisible(true);
        diveFields[0].requestFocus();
        return approved;
    }

    protected void dialogApproved() {
        for (int i = 0; i< heightFields.length; i++) {
            String h = heightFields[i].getText();
            // The first non-null height that DiveHeight.parse rejects gets focus, and the dialog
            // stays open without setting approved.
            if (h != null && DiveHeight.parse(h) == null) {
                heightFields[i].requestFocus();
                return;
            }
        }

        approved = true;
        dispose();
    }

}
