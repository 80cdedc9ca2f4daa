/*
 * Swing action base that sets its name, tooltip, mnemonic and accelerator from a resource bundle
 * and runs a subclass hook under shared error handling. actionPerformed is final. It runs the hook
 * through the internalActionPerformed overloads, reports any failure and rolls back the current
 * competition tab, and clears that tab's entity manager after success.
 */
package raltavio.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class BaseAction extends javax.swing.AbstractAction {

    protected BaseAction() {
    }

    protected BaseAction(String title) {
        super(title);
    }

    protected void log(String msg) {
        Logger logger = Logger.getLogger(getClass().getName());
        // Logs under a logger named after the runtime class, at the user logging level from
        // RaltavioGUI.
        logger.log(RaltavioGUI.getUserLoggingLevel(), msg);
    }

    protected void initAction(String actionName) {
        initAction(actionName, RaltavioGUI.getStrings());
    }

    protected static String getActionName(Object object) {
        String clsName = object.getClass().getSimpleName();
        // Same derivation as AbstractAction.getActionName, applied to any object: CloseTabAction
        // gives action.CloseTab.
        return "action." + clsName.substring(0, clsName.indexOf("Action"));
    }

    protected static void initAction(Action a, String actionName, ResourceBundle resources) {
        // The name key is required, and a missing entry throws MissingResourceException out of
        // this method; the suffixed keys below are optional.
        a.putValue(Action.NAME, resources.getString(actionName));
        String tooltip;
        try {
            tooltip = resources.getString(actionName + ".tooltip");
        } catch (MissingResourceException ex) {
            tooltip = null;
        }
        if (tooltip != null) {
            a.putValue(Action.SHORT_DESCRIPTION, tooltip);
        }
        String mnemonicName;
        try {
            mnemonicName = resources.getString(actionName + ".mnemonic");
        } catch (MissingResourceException ex) {
            mnemonicName = null;
        }
        if (mnemonicName != null) {
            try {
                // A mnemonic value such as S is looked up reflectively as KeyEvent.VK_S; an
                // unknown name leaves the mnemonic unset.
                Field f = KeyEvent.class.getField("VK_" + mnemonicName);
                a.putValue(Action.MNEMONIC_KEY, f.getInt(null));
            } catch (Exception ex) {
            }
        }
        String accelKeyStroke;
        try {
            accelKeyStroke = resources.getString(actionName + ".accelerator");
        } catch (MissingResourceException ex) {
            accelKeyStroke = null;
        }
        if (accelKeyStroke != null) {
            // The accelerator string, such as control S, is parsed by KeyStroke.getKeyStroke; a
            // string it cannot parse yields null.
            a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelKeyStroke));
        }
    }

    protected void initAction(String actionName, ResourceBundle resources) {
        initAction(this, actionName, resources);
    }

    protected void actionPerformed() {
        // subclasses should override this
        throw new UnsupportedOperationException();
    }

    protected void internalActionPerformed(Object source) {
        // Default dispatch ignores the source and calls the no-argument hook, which throws unless
        // a subclass overrides it.
        actionPerformed();
    }

    protected void internalActionPerformed(ActionEvent e) {
        internalActionPerformed(e.getSource());
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Read before dispatch so that failure handling targets the tab that was current when the
        // action started.
        CompetitionTab comp = RaltavioGUI.getMainWindow().getCurrentCompetitionTab();
        try {
            internalActionPerformed(e);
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
            throw new RuntimeException(ex);
        }
        if (comp != null) {
            comp.getCompetitionCtrl().getEntityManager().clear();
        }
    }

}
