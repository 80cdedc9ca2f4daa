/*
 * Edits a ruleset's name and author in two labelled fields, reusing the newRuleset captions.
 * editRuleset shows the dialog and returns whether approval succeeded, after which the caller
 * reads the fields back.
 */
package raltavio.gui.userrules;

import raltavio.gui.Dialog;
import raltavio.gui.Label;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;

public class EditRulesetDialog extends Dialog {

    private TextField rulesetName, authorName;
    private boolean rulesetConfigured;

    public EditRulesetDialog() {
        super("editRuleset.title");

        TableLayout layout = new TableLayout(getContentPane(), 2, 1);

        TableLayout.Group topgrp;
        topgrp = layout.addGroup(layout.newGroup(2, 2), 0, 0);

        rulesetName = (TextField)topgrp.addComponent(new TextField(
                "newRuleset.name", "", 20, 20, null), 0, 1);
        authorName = (TextField)topgrp.addComponent(new TextField(
                "newRuleset.author", "", 20, 100, null), 1, 1);

        topgrp.addComponent(new Label(rulesetName), 0, 0);
        topgrp.addComponent(new Label(authorName), 1, 0);

        createOkCancel(layout, layout.getRootGroup(), 1, 0);

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    /**
     * No field is focused after showing. Returns rulesetConfigured, which stays false unless
     * dialogApproved accepted a name.
     */
    public boolean editRuleset() {
        setVisible(true);
        return rulesetConfigured;
    }

    @Override
    protected void dialogApproved() {
        // Only the name is required. A null author is accepted and returned as is by
        // getAuthorName.
        if (rulesetName.getText() != null) {
            rulesetConfigured = true;
            dispose();
        } else {
            rulesetName.requestFocus();
        }
    }

    public String getRulesetName() {
        return rulesetName.getText();
    }

    public void setRulesetName(String name) {
        rulesetName.setText(name);
    }

    public String getAuthorName() {
        return authorName.getText();
    }

    public void setAuthorName(String name) {
        authorName.setText(name);
    }

}
