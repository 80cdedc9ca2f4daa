/*
 * Shared action instance that opens the user rulesets view in the main window.
 */
package raltavio.gui;

public class UserRulesetsAction extends AbstractAction {
    
    public static final UserRulesetsAction INSTANCE = new UserRulesetsAction();
    
    
    @Override
    protected void actionPerformed() {
        RaltavioGUI.getMainWindow().openUserRulesets();
    }
    
}
