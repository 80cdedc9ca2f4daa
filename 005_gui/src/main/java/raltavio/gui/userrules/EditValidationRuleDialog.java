/*
 * Edits a validation rule as an expression text and a description. Approval requires both fields
 * and then compiles the expression. The text is tokenized and parsed into an Expression, and an
 * Interpreter over the default global object, told that dives is a DCFLDive array, optimizes it. A
 * ProgramException at any of these steps shows an error dialog with its message and keeps the
 * dialog open.
 */
package raltavio.gui.userrules;

import raltavio.raltavio.userrules.DCFLDive;
import raltavio.gui.Dialog;
import raltavio.gui.RaltavioGUI;
import raltavio.gui.Label;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.util.dcfl.bind.DefaultGlobalObject;
import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.Interpreter;
import raltavio.util.dcfl.core.Parser;
import raltavio.util.dcfl.core.ProgramException;
import raltavio.util.dcfl.core.Tokenizer;

import java.io.IOException;
import java.io.StringReader;

public class EditValidationRuleDialog extends Dialog {

    private TextField expr, descr;
    private boolean approved;

    public EditValidationRuleDialog() {
        super("editValidationRule.title");

        TableLayout layout = new TableLayout(getContentPane(), 2, 1);

        TableLayout.Group topgrp;
        topgrp = layout.addGroup(layout.newGroup(2, 2), 0, 0);

        expr = (TextField)topgrp.addComponent(new TextField(
                "editValidationRule.expr", "", 30, 0, null), 0, 1);
        descr = (TextField)topgrp.addComponent(new TextField(
                "editValidationRule.descr", "", 30, 0, null), 1, 1);

        topgrp.addComponent(new Label(expr), 0, 0);
        topgrp.addComponent(new Label(descr), 1, 0);

        createOkCancel(layout, layout.getRootGroup(), 1, 0);

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    public void setExpr(String expr) {
        this.expr.setText(expr);
    }

    public void setDescr(String descr) {
        this.descr.setText(descr);
    }

    public String getExpr() {
        return expr.getText();
    }

    public String getDescr() {
        return descr.getText();
    }

    public boolean editValidationRule() {
        setVisible(true);
        expr.requestFocus();
        return approved;
    }

    protected void dialogApproved() {
        if (this.expr.getText() == null) {
            expr.requestFocus();
            return;
        }

        if (descr.getText() == null) {
            descr.requestFocus();
            return;
        }

        try {
            // Inside this block the local named expr shadows the field, so the text is read
            // through this.expr.
            Expression expr = new Parser(new Tokenizer(new StringReader(
                    this.expr.getText()))).parse();
            Interpreter i = new Interpreter(DefaultGlobalObject.INSTANCE);
            // Declares dives as a DCFLDive array before optimize, so the check runs with that name
            // bound to that type.
            i.defineType("dives", DCFLDive[].class);
            i.optimize(expr);
        } catch (ProgramException ex) {
            RaltavioGUI.showErrorDialog("invalidValidationRule", ex.getMessage());
            return;
        } catch (IOException ex) {
            // An IOException is not treated as a bad rule. It is rethrown unchecked instead of
            // showing the error dialog.
            throw new RuntimeException(ex);
        }

        approved = true;
        dispose();
    }

}
