/*
 * Shows a sortable table of per-event checks, first ordered by start time, and keeps it in step
 * with competition changes. The constructor sorts the given list in place, wraps it in
 * EventCheckTableModel and registers three listeners on the competition controller; closePane
 * removes those same three, and compClosed calls it before telling the host. Change notifications
 * are deferred through invokeLater to a Recheck that reloads the event and rebuilds its check,
 * while deletions remove rows at once. The table's action opens the event editor for the selected
 * row.
 */
package raltavio.gui;

import raltavio.raltavio.data.Event;
import raltavio.swing.Table;
import raltavio.swing.TableCellFormatter;
import raltavio.swing.TableLayout;
import raltavio.ui.event.EntityChangedEvent;
import raltavio.ui.event.EntityDeletedEvent;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

public class EventCheckPanel extends JPanel implements CloseablePane,
        CompCloseListener, EntityChangeListener, EntityDeleteListener {
    /**
     * Orders checks by event start time, ascending. Checks with a start time come before those
     * without one, and equal or both-missing times fall back to eventName order. Example: a starts
     * at 10:00 and b has no time, so the result is -1 and a sorts first.
     */
    private static final class EventCheckCmp implements
            Comparator<EventCheck> {
        static final EventCheckCmp INSTANCE = new EventCheckCmp();

        @Override
        public int compare(EventCheck a, EventCheck b) {
            Date aDate = a.event.getStartTime(), bDate = b.event
                    .getStartTime();
            if (aDate != null && bDate != null) {
                int c = aDate.compareTo(bDate);
                if (c != 0) {
                    return c;
                }
            } else {
                // Exactly one time is missing here, and the dated check is placed first.
                if (aDate != null) {
                    return -1;
                }
                if (bDate != null) {
                    return 1;
                }
            }
            return a.eventName.compareTo(b.eventName);
        }

    }

    /**
     * Formats column 1 Date values with the competition's short date-time format; a null start
     * time renders as an empty string instead of being passed to the format.
     */
    private static final class DateCellFormatter implements
            TableCellFormatter {
        private final DateFormat fmt;

        DateCellFormatter(DateFormat fmt) {
            this.fmt = fmt;
        }

        @Override
        public String format(Object value) {
            if (value != null) {
                return fmt.format((Date) value);
            }
            return "";
        }
    }

    private final PanelHost host;
    private final CompetitionGUICtrl comp;
    private final EventCheckTableModel checkModel;
    private final Table checkTable;

    public EventCheckPanel(PanelHost host, CompetitionGUICtrl comp,
            List<EventCheck> checks) {
        this.host = host;
        this.comp = comp;
        // The sort changes the caller's list, which the model then holds directly, so the first
        // row order is start-time order.
        Collections.sort(checks, EventCheckCmp.INSTANCE);
        TableLayout layout = new TableLayout(this, 1, 1);
        layout.getRootGroup().setContainerGaps(false);
        checkModel = new EventCheckTableModel(checks);
        checkTable = new Table(checkModel, new TableSelectAction());
        // Widths are sized from sample text; the three boolean columns use their header text plus
        // one character so their labels fit.
        checkTable.setColWidth(0, "Men 1 meter, Men 1 meter, etc.");
        checkTable.setColWidth(1, "0000-00-00 00:00 MM");
        checkTable.setColWidth(2, checkModel.getColumnName(2) + "x");
        checkTable.setColWidth(3, checkModel.getColumnName(3) + "x");
        checkTable.setColWidth(4, checkModel.getColumnName(4) + "x");
        checkTable
                .setTableCellFormatter(1, new DateCellFormatter(comp
                        .getCompetitionCtrl().getDateTimeFormat(DateFormat.SHORT)));
        // With a row sorter the view order can differ from the model order, which is why
        // TableSelectAction converts indices.
        checkTable.setRowSorter(new TableRowSorter<>(checkModel));
        layout.addComponent(checkTable.createScrollPane(10), 0, 0);
        comp.addCompCloseListener(this);
        comp.addEntityChangeListener(Event.class, this);
        comp.addEntityDeleteListener(Event.class, this);
    }

    @Override
    public boolean closePane() {
        comp.removeCompCloseListener(this);
        comp.removeEntityChangeListener(Event.class, this);
        comp.removeEntityDeleteListener(Event.class, this);
        return true;
    }

    @Override
    public void compClosed(CompetitionGUICtrl comp) {
        closePane();
        host.panelClosed(this);
    }

    @Override
    public void entityChanged(EntityChangedEvent ev) {
        Event event = (Event) ev.getSubject();
        // Queued on the Swing event thread rather than run inline, so the check is rebuilt after
        // the current notification has been handled.
        SwingUtilities.invokeLater(new Recheck(event));
    }

    @Override
    public void entityDeleted(EntityDeletedEvent ev) {
        // Deletion needs no reload: the model drops matching rows directly.
        checkModel.remove((Event) ev.getSubject());
    }

    /**
     * Converts the selected view row to a model row before indexing the model list, since the
     * sorter may reorder the view; -1 means nothing is selected and nothing opens.
     */
    private final class TableSelectAction extends AbstractAction1 {
        @Override
        protected void actionPerformed() {
            int row = checkTable.getSelectedRow();
            if (row != -1) {
                row = checkTable.getRowSorter().convertRowIndexToModel(row);
                EventCheck ec = checkModel.getEvents().get(row);
                comp.openEventEditor(ec.event);
            }
        }
    }

    private final class Recheck implements Runnable {
        private final Event event;

        Recheck(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            // Re-fetches by primary key because the event may have changed again or been removed
            // after the task was queued; null means it is gone and no row is touched.
            Event event = comp.getEventCtrl().getEvent(this.event.getPk());
            if (event != null) {
                EventCheck check = new EventCheck(comp.getEventCtrl(), event);
                // The model finds the row with indexOf, so EventCheck equality decides which row
                // is replaced; a check with no equal entry is ignored.
                checkModel.update(check);
                comp.commit();
            }
        }
    }
}
