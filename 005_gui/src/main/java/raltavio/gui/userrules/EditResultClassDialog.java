/*
 * Edits a result class as a name and a result value; the result field starts as the text of
 * Result.ZERO. Approval requires both fields, and the result text must convert through ResultNum
 * to a Result. The first failing field gets focus and the dialog stays open.
 */
package raltavio.gui.userrules;

import raltavio.competition.Result;
import raltavio.raltavio.ResultNum;
import raltavio.gui.Dialog;
import raltavio.gui.Label;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;

public class EditResultClassDialog extends Dialog {

    private TextField resultClassName, resultClassResult;
    private boolean approved;

    public EditResultClassDialog() {
        super("editResultClass.title");

        TableLayout layout = new TableLayout(getContentPane(), 2, 1);

        TableLayout.Group topgrp;
        topgrp = layout.addGroup(layout.newGroup(2, 2), 0, 0);

        resultClassName = (TextField)topgrp.addComponent(new TextField(
                "editResultClass.name", "", 8, 5, null), 0, 1);
        resultClassResult = (TextField)topgrp.addComponent(new TextField(
                "editResultClass.result", Result.ZERO.toString(), 8, 6, null),
                1, 1);

        topgrp.addComponent(new Label(resultClassName), 0, 0);
        topgrp.addComponent(new Label(resultClassResult), 1, 0);

        createOkCancel(layout, layout.getRootGroup(), 1, 0);

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    public void setResultClassName(String name) {
        resultClassName.setText(name);
    }

    /**
     * Calls toString on the argument, so result must not be null.
     */
    public void setResultClassResult(Result result) {
        resultClassResult.setText(result.toString());
    }

    public String getResultClassName() {
        return resultClassName.getText();
    }

    /**
     * Parses with ResultNum.valueOf, then converts with ResultNum.toResult. Rejected text surfaces
     * as an IllegalArgumentException, which dialogApproved catches.
     */
    public Result getResultClassResult() {
        return ResultNum.toResult(ResultNum.valueOf(resultClassResult.getText()));
    }

    public boolean editResultClass() {
        setVisible(true);
        resultClassName.requestFocus();
        return approved;
    }

    protected void dialogApproved() {
        if (resultClassName.getText() == null) {
            resultClassName.requestFocus();
            return;
        }

        if (resultClassResult.getText() == null) {
            resultClassResult.requestFocus();
            return;
        }

        // The parsed Result is discarded. This only proves that getResultClassResult will succeed
        // when the caller reads it after approval.
        try {
            getResultClassResult();
        } catch (IllegalArgumentException ex) {
            resultClassResult.requestFocus();
            return;
        }

        approved = true;
        dispose();
    }

}
