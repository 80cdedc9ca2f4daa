/*
 * Listener base whose final actionPerformed runs a subclass hook, reports errors and rolls back
 * the current competition tab on failure.
 */
package raltavio.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AbstractActionListener implements ActionListener {

    protected void actionPerformed() {
        // subclasses should override this
        throw new UnsupportedOperationException();
    }

    protected void internalActionPerformed(Object source) {
        actionPerformed();
    }

    protected void internalActionPerformed(ActionEvent e) {
        internalActionPerformed(e.getSource());
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The tab is read before the action runs, so rollback and clearing target the tab that was
        // current at dispatch, even if the action switches tabs.
        CompetitionTab comp = RaltavioGUI.getMainWindow().getCurrentCompetitionTab();
        try {
            internalActionPerformed(e);
            // With assertions enabled, an action must commit or discard its entity changes before
            // it returns.
            assert(comp == null || !comp.getCompetitionCtrl().getEntityManager().hasChanges()): "uncommited changes after action";
        } catch (Throwable ex) {
            RaltavioGUI.reportError(this, ex);
            if (comp != null) {
                try {
                    comp.rollback();
                } catch (Exception ex2) {
                    RaltavioGUI.reportError(this, ex2);
                }
            }
            if (ex instanceof Error) throw (Error)ex;
            if (ex instanceof RuntimeException) throw (RuntimeException)ex;
            // Errors and runtime exceptions are rethrown as they are; other throwables are wrapped
            // in RuntimeException.
            throw new RuntimeException(ex);
        }
        if (comp != null) {
            comp.getCompetitionCtrl().getEntityManager().clear();
        }
    }

}
