/*
 * Collects a name, an author and an optional ruleset to copy, then builds a UserRuleset from them.
 * The copy choice comes from a popup button whose pane lists the series rulesets of the
 * RaltavioGUI given at construction. After an accepted name, newRuleset either copies the chosen
 * ruleset or asks UserRulesetFactory for a new one, then sets the name and author. It returns null
 * when the dialog was not approved or the user declines an incomplete copy.
 */
package raltavio.gui.userrules;

import raltavio.raltavio.Ruleset;
import raltavio.raltavio.userrules.UserRuleset;
import raltavio.raltavio.userrules.UserRulesetFactory;
import raltavio.gui.Dialog;
import raltavio.gui.RaltavioGUI;
import raltavio.gui.Label;
import raltavio.gui.RuleSelPane;
import raltavio.gui.RulesetFormat;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.ValuePopupButton;

public class NewRulesetDialog extends Dialog {

    private final RaltavioGUI dcgui;

    private TextField rulesetName, authorName;
    private boolean rulesetConfigured;
    private ValuePopupButton copyRuleset;

    public NewRulesetDialog(RaltavioGUI dcgui) {
        super("newRuleset.title");

        this.dcgui = dcgui;

        TableLayout layout = new TableLayout(getContentPane(), 2, 1);

        TableLayout.Group topgrp;
        topgrp = layout.addGroup(layout.newGroup(3, 2), 0, 0);

        rulesetName = (TextField)topgrp.addComponent(new TextField(
                "newRuleset.name", "", 20, 20, null), 0, 1);
        authorName = (TextField)topgrp.addComponent(new TextField(
                "newRuleset.author", "", 20, 100, null), 1, 1);

        topgrp.addComponent(new Label(rulesetName), 0, 0);
        topgrp.addComponent(new Label(authorName), 1, 0);

        copyRuleset = (ValuePopupButton)topgrp.addComponent(new ValuePopupButton(
                "newRuleset.copyRuleset", null, 20, new RulesetPopupFactory(),
                null, RulesetFormat.INSTANCE), 2, 1);
        topgrp.addComponent(new Label(copyRuleset), 2, 0);

        createOkCancel(layout, layout.getRootGroup(), 1, 0);

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    public UserRuleset newRuleset() {
        setVisible(true);
        if (rulesetConfigured) {
            UserRulesetFactory factory = new UserRulesetFactory();
            // A null value means nothing was picked, so a new ruleset is made instead of a copy.
            Ruleset copyRuleset = (Ruleset)this.copyRuleset.getValue();
            UserRuleset r;
            if (copyRuleset != null) {
                // When the factory reports that the copy would be incomplete, only choice 0 (ok)
                // continues. Cancel or any other result returns null.
                if (!factory.isCompleteCopyPossible(copyRuleset)) {
                    int choice = RaltavioGUI.showWarnOptionDialog("copyRulesetIncomplete",
                            new String[] { "ok", "cancel" });
                    if (choice != 0)
                        return null;
                }

                r = factory.copyRuleset(copyRuleset);
            } else {
                r = factory.newUserRuleset();
            }

            // Name and author overwrite whatever the copied ruleset carried.
            r.name = rulesetName.getText();
            r.author = authorName.getText();
            return r;
        } else {
            return null;
        }
    }

    @Override
    protected void dialogApproved() {
        // Only a non-null name approves, and the author may stay null.
        if (rulesetName.getText() != null) {
            rulesetConfigured = true;
            dispose();
        } else {
            rulesetName.requestFocus();
        }
    }

    private final class RulesetPopupFactory implements PopupPaneFactory {
        /**
         * Creates the selection pane over dcgui's series rulesets, which is why dcgui is kept in a
         * field.
         */
        public RuleSelPane createPopupPane() {
            return new RuleSelPane(dcgui, dcgui.getSeriesRulesets(), null);
        }
    }

}
