/*
 * Action base that names itself from its class and runs a no-argument actionPerformed hook inside
 * BaseAction's error and rollback handling.
 */
package raltavio.gui;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class AbstractAction extends BaseAction {

    protected AbstractAction() {
        initAction(getActionName());
    }

    protected AbstractAction(String actionName) {
        initAction(actionName);
    }

    protected AbstractAction(String actionName, ResourceBundle resources) {
        initAction(actionName, resources);
    }

    /**
     * Derives the key from the simple name up to the first "Action", so CheckEventsAction gives
     * action.CheckEvents; the name must contain Action.
     */
    protected String getActionName() {
        String clsName = this.getClass().getSimpleName();
        return "action." + clsName.substring(0, clsName.indexOf("Action"));
    }

    @Override
    protected void actionPerformed() {
        // subclasses should override this
    }

    @Override
    protected void internalActionPerformed(ActionEvent e) {
        actionPerformed();
    }

}
