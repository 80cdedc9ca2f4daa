/*
 * Edits one dive definition: its number, its name and nine DD values named dd1 to dd27. The caller
 * preloads fields through the setters, calls editDive, and on true reads the values back. The DD
 * getters parse the field text with DD.valueOf on every call. An action in the number field looks
 * the number up through DiveDescr and fills in its long name. Approval runs every DD getter in
 * order, so the dialog only closes when all nine fields parse.
 */
package raltavio.gui.userrules;

import raltavio.competition.DD;
import raltavio.raltavio.DiveDescr;
import raltavio.gui.Dialog;
import raltavio.gui.Label;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

public class EditDiveDialog extends Dialog {

    private TextField diveNumber, diveName;
    private TextField dd1, dd3, dd5, dd7, dd10, dd12, dd15, dd20, dd27;
    private boolean approved;

    public EditDiveDialog() {
        super("editDive.title");

        TableLayout layout = new TableLayout(getContentPane(), 2, 1);

        TableLayout.Group topgrp;
        // Eleven rows by two columns: number, name, then dd1 to dd27 in rows 2 to 10, with
        // captions on the left and fields on the right.
        topgrp = layout.addGroup(layout.newGroup(11, 2), 0, 0);

        diveNumber = (TextField)topgrp.addComponent(new TextField(
                "editDive.dive", "", 8, 6, new DiveListener()), 0, 1);
        diveName = (TextField)topgrp.addComponent(new TextField(
                "editDive.name", "", 25, 50, null), 1, 1);
        dd1 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd1", "", 5, 3, null), 2, 1);
        dd3 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd3", "", 5, 3, null), 3, 1);
        dd5 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd5", "", 5, 3, null), 4, 1);
        dd7 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd7", "", 5, 3, null), 5, 1);
        dd10 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd10", "", 5, 3, null), 6, 1);
        dd12 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd12", "", 5, 3, null), 7, 1);
        dd15 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd15", "", 5, 3, null), 8, 1);
        dd20 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd20", "", 5, 3, null), 9, 1);
        dd27 = (TextField)topgrp.addComponent(new TextField(
                "editDive.dd27", "", 5, 3, null), 10, 1);

        // Each caption Label takes the field it describes, so it is created after that field
        // exists.
        topgrp.addComponent(new Label(diveNumber), 0, 0);
        topgrp.addComponent(new Label(diveName), 1, 0);
        topgrp.addComponent(new Label(dd1), 2, 0);
        topgrp.addComponent(new Label(dd3), 3, 0);
        topgrp.addComponent(new Label(dd5), 4, 0);
        topgrp.addComponent(new Label(dd7), 5, 0);
        topgrp.addComponent(new Label(dd10), 6, 0);
        topgrp.addComponent(new Label(dd12), 7, 0);
        topgrp.addComponent(new Label(dd15), 8, 0);
        topgrp.addComponent(new Label(dd20), 9, 0);
        topgrp.addComponent(new Label(dd27), 10, 0);

        createOkCancel(layout, layout.getRootGroup(), 1, 0);

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    public void setDiveNumber(String name) {
        diveNumber.setText(name);
    }

    public void setDiveName(String name) {
        diveName.setText(name);
    }

    public String getDiveNumber() {
        return diveNumber.getText();
    }

    public String getDiveName() {
        return diveName.getText();
    }

    /**
     * A null DD clears the field, so an empty field stands for no value. The other DD setters
     * follow the same rule.
     */
    public void setDD1(DD dd) {
        if (dd != null)
            dd1.setText(dd.toString());
        else
            dd1.setText("");
    }

    /**
     * Parses the current text on each call. dialogApproved treats an IllegalArgumentException from
     * here as invalid input, and callers reading after approval rely on that check having passed.
     */
    public DD getDD1() {
        return DD.valueOf(dd1.getText());
    }

    public void setDD3(DD dd) {
        if (dd != null)
            dd3.setText(dd.toString());
        else
            dd3.setText("");
    }

    public DD getDD3() {
        return DD.valueOf(dd3.getText());
    }

    public void setDD5(DD dd) {
        if (dd != null)
            dd5.setText(dd.toString());
        else
            dd5.setText("");
    }

    public DD getDD5() {
        return DD.valueOf(dd5.getText());
    }

    public void setDD7(DD dd) {
        if (dd != null)
            dd7.setText(dd.toString());
        else
            dd7.setText("");
    }

    public DD getDD7() {
        return DD.valueOf(dd7.getText());
    }

    public void setDD10(DD dd) {
        if (dd != null)
            dd10.setText(dd.toString());
        else
            dd10.setText("");
    }

    public DD getDD10() {
        return DD.valueOf(dd10.getText());
    }

    public void setDD12(DD dd) {
        if (dd != null)
            dd12.setText(dd.toString());
        else
            dd12.setText("");
    }

    public DD getDD12() {
        return DD.valueOf(dd12.getText());
    }

    public void setDD15(DD dd) {
        if (dd != null)
            dd15.setText(dd.toString());
        else
            dd15.setText("");
    }

    public DD getDD15() {
        return DD.valueOf(dd15.getText());
    }

    public void setDD20(DD dd) {
        if (dd != null)
            dd20.setText(dd.toString());
        else
            dd20.setText("");
    }

    public DD getDD20() {
        return DD.valueOf(dd20.getText());
    }

    public void setDD27(DD dd) {
        if (dd != null)
            dd27.setText(dd.toString());
        else
            dd27.setText("");
    }

    public DD getDD27() {
        return DD.valueOf(dd27.getText());
    }

    /**
     * Returns approved, which only dialogApproved sets, so it is false unless every check passed.
     */
    public boolean editDive() {
        setVisible(true);
        diveNumber.requestFocus();
        return approved;
    }

    protected void dialogApproved() {
        // A null dive number blocks approval. The name field is never checked.
        if (diveNumber.getText() == null) {
            diveNumber.requestFocus();
            return;
        }

        // The DD fields are checked top to bottom, so focus lands on the first one that fails to
        // parse. Each getter's result is discarded, since only the parse matters here.
        try {
            getDD1();
        } catch (IllegalArgumentException ex) {
            dd1.requestFocus();
            return;
        }

        try {
            getDD3();
        } catch (IllegalArgumentException ex) {
            dd3.requestFocus();
            return;
        }

        try {
            getDD5();
        } catch (IllegalArgumentException ex) {
            dd5.requestFocus();
            return;
        }

        try {
            getDD7();
        } catch (IllegalArgumentException ex) {
            dd7.requestFocus();
            return;
        }

        try {
            getDD10();
        } catch (IllegalArgumentException ex) {
            dd10.requestFocus();
            return;
        }

        try {
            getDD12();
        } catch (IllegalArgumentException ex) {
            dd12.requestFocus();
            return;
        }

        try {
            getDD15();
        } catch (IllegalArgumentException ex) {
            dd15.requestFocus();
            return;
        }

        try {
            getDD20();
        } catch (IllegalArgumentException ex) {
            dd20.requestFocus();
            return;
        }

        try {
            getDD27();
        } catch (IllegalArgumentException ex) {
            dd27.requestFocus();
            return;
        }

        // Reached only when all nine DD fields parse. approved is set before dispose so that
        // editDive can report it.
        approved = true;
        dispose();
    }

    /**
     * Fills the name from the number when an action fires in the number field. A number that
     * DiveDescr marks invalid leaves the name field as it was.
     */
    private final class DiveListener implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            String dive = diveNumber.getText();
            if (dive != null) {
                // The long name uses the JVM's default locale, not a setting of the dialog.
                DiveDescr dd = new DiveDescr(dive);
                if (!dd.isInvalid())
                    diveName.setText(dd.toLongString(Locale.getDefault()));
            }
        }

    }

}
