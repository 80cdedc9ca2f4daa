/*
 * Checks every event of the current competition, collects the failed checks and opens them in the
 * tab's event error view.
 */
package raltavio.gui;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;

import java.util.ArrayList;
import java.util.List;

public class CheckEventsAction extends AbstractAction {

    public static final CheckEventsAction INSTANCE = new CheckEventsAction();

    protected void actionPerformed() {
        RaltavioGUI gui = RaltavioGUI.INSTANCE;
        MainWindow mw = RaltavioGUI.getMainWindow();
        CompetitionTab comp = mw.getCurrentCompetitionTab();
        // Without a current competition tab the action does nothing.
        if (comp == null) return;
        EventCtrl ec = comp.getEventCtrl();
        List<EventCheck> checks = new ArrayList<EventCheck>();
        try {
            RaltavioGUI.setBusy(true);
            RaltavioGUI.showMessage("msg.checking_events");
            for (Event event : comp.getCompetitionCtrl().getEvents()) {
                EventCheck check = new EventCheck(ec, event);
                if (!check.isOk()) {
                    checks.add(check);
                }
            }
            // Committing before the return keeps the base action's no-uncommitted-changes
            // assertion true.
            comp.getCompetitionCtrl().commit();
        } finally {
            // Busy state and status message are reset even if a check throws.
            RaltavioGUI.setBusy(false);
            RaltavioGUI.clearMessage();
        }
        // Opened even when no check failed, with an empty list.
        comp.openEventErrors(checks);
    }

}
