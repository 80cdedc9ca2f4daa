/*
 * Wraps listeners, runnables and Swing actions so that failures are reported through RaltavioGUI.
 * Plain wrappers only report and rethrow. Competition wrappers also roll back the current
 * competition tab on failure and clear its entity manager on success. The builders apply the
 * matching wrapper inside bind, and ActionWrapper exposes a wrapped Action's properties while
 * routing its execution through the wrapper. Resource keys are derived from listener class names
 * unless a key is passed in.
 */
package raltavio.gui;

import raltavio.platform.swing.ActionBuilder;
import raltavio.platform.swing.RunnableActionListener;
import raltavio.platform.ui.UIResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class ActionFactory {

    public static ActionListener newPlainActionListener(ActionListener l) {
        return new PlainActionListener(l);
    }

    public static ActionListener newCompetitionActionListener(ActionListener l) {
        return new CompetitionActionListener(l);
    }

    public static ActionListener newPlainActionListener(Runnable r) {
        // RunnableActionListener adapts the runnable, so both overloads share one wrapper path.
        return newPlainActionListener(new RunnableActionListener(r));
    }

    public static ActionListener newCompetitionActionListener(Runnable r) {
        return newCompetitionActionListener(new RunnableActionListener(r));
    }

    public static ActionBuilder newPlainActionBuilder() {
        return new PlainActionBuilder(RaltavioGUI.getUIResources(), RaltavioGUI.INSTANCE);
    }

    public static ActionBuilder newPlainActionBuilder(String prefix) {
        return new PlainActionBuilder(RaltavioGUI.getUIResources(prefix), RaltavioGUI.INSTANCE);
    }

    public static ActionBuilder newCompetitionActionBuilder() {
        return new CompetitionActionBuilder(RaltavioGUI.getUIResources(), RaltavioGUI.INSTANCE);
    }

    public static ActionBuilder newCompetitionActionBuilder(String prefix) {
        return new CompetitionActionBuilder(RaltavioGUI.getUIResources(prefix), RaltavioGUI.INSTANCE);
    }

    /**
     * Strips a trailing Listener, then a trailing Action, then prefixes the enclosing class of a
     * nested class: SaveActionListener gives action.Save, and AboutDialog's LogAction gives
     * action.AboutDialog.Log.
     */
    private static String getActionListenerKey(Object l) {
        String name = l.getClass().getSimpleName();
        if (name.endsWith("Listener")) {
            name = name.substring(0, name.length() - "Listener".length());
        }
        if (name.endsWith("Action")) {
            name = name.substring(0, name.length() - "Action".length());
        }
        if (l.getClass().getEnclosingClass() != null) {
            name = l.getClass().getEnclosingClass().getSimpleName() + "." + name;
        }
        return "action." + name;
    }

    public static Action newPlainAction(ActionListener l) {
        return newPlainActionBuilder().bind(getActionListenerKey(l), l);
    }

    public static Action newCompetitionAction(ActionListener l) {
        return newCompetitionActionBuilder().bind(getActionListenerKey(l), l);
    }

    public static Action newPlainAction(Runnable l) {
        return newPlainActionBuilder().bind(getActionListenerKey(l), l);
    }

    public static Action newPlainAction(String actionKey, Runnable l) {
        return newPlainActionBuilder().bind(actionKey, l);
    }

    public static Action newCompetitionAction(Runnable l) {
        return newCompetitionActionBuilder().bind(getActionListenerKey(l), l);
    }

    /**
     * ActionWrapper forwards every property call to the given Action, so only its execution gains
     * error handling.
     */
    public static Action newPlainAction(Action a) {
        return new ActionWrapper(new PlainActionListener(a));
    }

    public static Action newCompetitionAction(Action a) {
        return new ActionWrapper(new CompetitionActionListener(a));
    }

    protected static abstract class ActionListenerWrapper implements ActionListener {

        /**
         * The wrapped listener; ActionWrapper reads it back and casts it to Action.
         */
        protected final ActionListener l;

        protected ActionListenerWrapper(ActionListener l) {
            this.l = l;
        }

        /**
         * Unwraps a RunnableActionListener so that errors are reported against the original
         * runnable instead of the adapter.
         */
        protected final Object getImpl() {
            if (l instanceof RunnableActionListener) {
                return ((RunnableActionListener)l).getImpl();
            }
            return l;
        }

    }

    protected static class PlainActionListener extends ActionListenerWrapper {

        protected PlainActionListener(ActionListener l) {
            super(l);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                l.actionPerformed(e);
            } catch (Throwable ex) {
                RaltavioGUI.reportError(getImpl(), ex);
                if (ex instanceof Error) throw (Error)ex;
                if (ex instanceof RuntimeException) throw (RuntimeException)ex;
                throw new RuntimeException(ex);
            }
        }

    }

    protected static class CompetitionActionListener extends ActionListenerWrapper {

        protected CompetitionActionListener(ActionListener l) {
            super(l);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Captured before the call, so rollback and clear target the tab that was current at
            // dispatch time.
            CompetitionTab comp = RaltavioGUI.getMainWindow().getCurrentCompetitionTab();
            try {
                l.actionPerformed(e);
                // With -ea, the action must leave no uncommitted entity changes.
                assert (comp == null || !comp.getCompetitionCtrl().getEntityManager().hasChanges()) : "uncommited changes after action";
            } catch (Throwable ex) {
                RaltavioGUI.reportError(getImpl(), ex);
                if (comp != null) {
                    try {
                        // A failure during rollback is reported separately and does not replace
                        // the original exception rethrown below.
                        comp.rollback();
                    } catch (Exception ex2) {
                        RaltavioGUI.reportError(this, ex2);
                    }
                }
                if (ex instanceof Error) {
                    throw (Error) ex;
                }
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new RuntimeException(ex);
            }
            if (comp != null) {
                // Clearing happens only on success; the failure path relies on rollback instead.
                comp.getCompetitionCtrl().getEntityManager().clear();
            }
        }

    }

    protected static class ActionWrapper implements Action {

        /**
         * Must wrap an Action, because getAction casts the inner listener; the two factory methods
         * that build this class pass an Action.
         */
        private final ActionListenerWrapper l;

        protected ActionWrapper(ActionListenerWrapper l) {
            this.l = l;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Execution goes through the error-handling wrapper, not straight to the inner Action.
            l.actionPerformed(e);
        }

        private Action getAction() {
            return (Action)l.l;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            // Property, enabled-state and value calls all forward to the inner Action, so
            // components bound to the wrapper track its state.
            getAction().addPropertyChangeListener(l);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
            getAction().removePropertyChangeListener(l);
        }

        @Override
        public boolean isEnabled() {
            return getAction().isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            getAction().setEnabled(enabled);
        }

        @Override
        public Object getValue(String key) {
            return getAction().getValue(key);
        }

        @Override
        public void putValue(String key, Object value) {
            getAction().putValue(key, value);
        }

    }

    public static class PlainActionBuilder extends ActionBuilder {

        public PlainActionBuilder(UIResources uiResources, Object forObject) {
            super(uiResources, forObject);
        }

        @Override
        public Action bind(Object key, ActionListener listener) {
            return super.bind(key, ActionFactory.newPlainActionListener(listener));
        }

    }

    public static class CompetitionActionBuilder extends ActionBuilder {

        public CompetitionActionBuilder(UIResources uiResources, Object forObject) {
            super(uiResources, forObject);
        }

        @Override
        public Action bind(Object key, ActionListener listener) {
            return super.bind(key, ActionFactory.newCompetitionActionListener(listener));
        }

    }

}
