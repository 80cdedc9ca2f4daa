/*
 * Shows the standings of one event as a seven-column table with no header text, whose rows come
 * from the event controller's result list. The panel registers with the competition controller for
 * event deletions, event changes and diver changes. A diver change for the same event refetches
 * the results, a change to the event updates the host's title for this panel, and a deletion
 * unregisters the panel and tells the host it closed. The nested model works out a current round
 * from the leading rows. It uses that round to flag divers still behind and to choose whom to
 * compare against in the points-to-next column.
 */
package raltavio.gui;

import raltavio.raltavio.Award;
import raltavio.raltavio.DiverCompStatus;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.swing.Table;
import raltavio.swing.TableLayout;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.DiversChangedEvent;
import raltavio.ui.event.EntityChangedEvent;
import raltavio.ui.event.EntityDeletedEvent;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class ResultDispPanel extends JPanel implements CloseablePane, EntityDeleteListener, CompChangeListener,
                                                       ActionListener, EntityChangeListener
{
    private final PanelHost host;
    private final CompetitionGUICtrl comp;
    private final EventCtrl ec;
    private Event event;
    private final ResultsTableModel results;
    private final Table resultsDisp;
    
    public ResultDispPanel(PanelHost host, CompetitionGUICtrl comp, Event event)
    {
        this.host = host;
        this.comp = comp;
        ec = comp.getEventCtrl();
        this.event = event;
        
        TableLayout layout = new TableLayout(this, 1, 1);
        layout.getRootGroup().setContainerGaps(false);
        
        results = new ResultsTableModel(comp, event, ec.getResults(event));
        resultsDisp = new Table(results, this);
        // A size of 0, the fallback passed here, keeps the table's own font. Any other value
        // derives a font of that size with the same style.
        int fontSize = RaltavioGUI.getIntProp("results.window.font_size", 0);
        if (fontSize != 0)
        {
            Font dispFont = resultsDisp.getFont();
            dispFont = dispFont.deriveFont(dispFont.getStyle(), fontSize);
            resultsDisp.setFont(dispFont);
        }
        // Widths come from sample strings sized to the widest expected content: a one-character
        // flag, a three-digit rank, a long name, a result, a negative gap to the leader, a result
        // class and a points-to-next text.
        resultsDisp.setColWidth(0, "*", false);
        resultsDisp.setColWidth(1, "000", false);
        resultsDisp.setColAlignment(1, SwingConstants.TRAILING);
        resultsDisp.setColWidth(2, "Matti Laine Matti Laine Matti Laine");
        resultsDisp.setColWidth(3, "9999.99", false);
        resultsDisp.setColAlignment(3, SwingConstants.TRAILING);
        resultsDisp.setColWidth(4, "-9999.99", false);
        resultsDisp.setColAlignment(4, SwingConstants.TRAILING);
        resultsDisp.setColWidth(5, "MMMMMM", false);
        resultsDisp.setColWidth(6, "10 (10)", false);
        layout.addComponent(resultsDisp.createScrollPane(5), 0, 0);

        // These three registrations must match the removals in closePane, or the controller would
        // keep notifying a panel that is gone.
        comp.addEntityDeleteListener(Event.class, this);
        comp.addEntityChangeListener(Event.class, this);
        comp.addCompChangeListener(DiversChangedEvent.class, this);
    }

    public boolean isEvent(Event event)
    {
        // Matching by primary key lets a different Event instance, carried by a change or delete
        // notification, be recognised as this panel's event.
        return event.getPk().equals(this.event.getPk());
    }

    public Event getEvent()
    {
        return event;
    }

    public boolean closePane()
    {
        comp.removeEntityDeleteListener(Event.class, this);
        comp.removeCompChangeListener(DiversChangedEvent.class, this);
        comp.removeEntityChangeListener(Event.class, this);
        return true;
    }

    public String getTitle()
    {
        return ec.getEventName(event);
    }
    
    public void entityDeleted(EntityDeletedEvent del)
    {
        Event delEvent = (Event) del.getSubject();
        if (isEvent(delEvent))
        {
            // The panel unregisters before notifying the host, so no later notification reaches a
            // removed panel.
            closePane();
            host.panelClosed(this);
        }
    }

    public void entityChanged(EntityChangedEvent chg)
    {
        Event chgEvent = (Event) chg.getSubject();
        if (isEvent(chgEvent))
        {
            // The newer instance is kept so that getTitle reads the changed data.
            event = chgEvent;
            host.updatePanelTitle(this, getTitle());
        }
    }

    public void compChanged(CompetitionDataEvent ev)
    {
        if ((Object) ev instanceof DiversChangedEvent)
        {
            Event chgEvent = ((DiversChangedEvent) (Object) ev)
                .getSubject();
            if (isEvent(chgEvent))
            {
                updateResults();
            }
        }
    }

    private void updateResults()
    {
        // setResults recomputes the current round before firing the change, so the repaint sees
        // both the new rows and the new round.
        results.setResults(ec.getResults(event));
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
    }

    /**
     * Supplies the seven result columns for a list of divers in display order. Row 0 counts as the
     * leader for the gap and points-to-next columns, and curRound is recomputed whenever the list
     * is replaced.
     */
    private static final class ResultsTableModel extends AbstractTableModel
    {
        List<Diver> results;
        private final CompetitionGUICtrl comp;
        private final EventCtrl ec;
        private final DiverCtrl dc;
        private final Event event;
        private final NameFormat nameFmt;
        private int curRound;
        
        ResultsTableModel(CompetitionGUICtrl comp, Event event,
            List<Diver> results)
        {
            this.comp = comp;
            ec = comp.getEventCtrl();
            dc = comp.getDiverCtrl();
            this.event = event;
            this.results = results;
            this.nameFmt = new NameFormat(comp.getNameFormat());
            this.nameFmt.setMaxLength(32);
            computeCurRound();
        }
        
        // Current round from the done dive counts of the leading divers
        private void computeCurRound()
        {
            // The method starts from the first row's done-dive count and skips rows with the same
            // count. At the first row with a different count it keeps the larger of the two and
            // stops. Counts 3,3,2 give 3, and counts 2,2,3 give 3. An empty list leaves -1, so no
            // row gets the flag in column 0.
            curRound = -1;
            for (Diver diver : results)
            {
                int ndone = dc.getDoneDiveCount(diver);
                if (curRound == -1)
                {
                    curRound = ndone;
                    continue;
                }
                if (ndone == curRound)
                    continue;
                if (curRound < ndone)
                    curRound = ndone;
                break;
            }
        }
        
        void setResults(List<Diver> results)
        {
            this.results = results;
            computeCurRound();
            fireTableDataChanged();
        }
        
        public int getColumnCount()
        {
            return 7;
        }
        
        public Class<?> getColumnClass()
        {
            return String.class;
        }
        
        public String getColumnName(int col)
        {
            return "";
        }
        
        public int getRowCount()
        {
            return results.size();
        }
        
        public Object getValueAt(int row, int col)
        {
            Diver diver = results.get(row);
            switch (col)
            {
            case 0: // round not finished
                if (diver.isStopped())
                    return "";
                // A star marks a diver who has done fewer dives than the current round.
                if (dc.getDoneDiveCount(diver) < curRound)
                    return "*";
                return "";
            case 1: // rank
                // Rank 0 is shown as a blank cell.
                if (diver.getRank() == 0)
                    return "";
                return Integer.toString(diver.getRank());
            case 2: // name
                return dc.getName(diver, nameFmt);
            case 3: // result
                if (diver.isStopped())
                    return "";
                else
                {
                    DiverCompStatus cs = dc.getCompStatus(diver, event);
                    // A diver whose status is READY shows no result yet.
                    if (cs == DiverCompStatus.READY)
                        return "";
                    return ResultNum.toString(diver.getResult());
                }
            case 4: // diff to winner
                if (diver.isStopped())
                    return "";
                else if (row == 0)
                    return "";
                else
                {
                    // This is the gap from the row 0 result to this diver's result, shown with a
                    // leading minus sign. A tie with the leader shows blank.
                    int diff =
                        ResultNum.substract(results.get(0).getResult(),
                            diver.getResult());
                    if (diff == 0)
                        return "";
                    return "-" + ResultNum.toString(diff);
                }
            case 5: // result class
                return dc.getResultClass(diver);
            case 6: // points to next
                // The cell is blank for rank 1, row 0, stopped divers and divers whose status is
                // DONE.
                if (diver.getRank() == 1 || row == 0)
                    return "";
                else if (diver.isStopped())
                    return "";
                else
                {
                    DiverCompStatus cs = dc.getCompStatus(diver, event);
                    if (cs == DiverCompStatus.DONE)
                        return "";
                    int ndone = dc.getDoneDiveCount(diver);
                    String rv = "";
                    // The loop scans the rows above this one from the top and stops at the first
                    // usable difference. Once this diver has done at least curRound dives, any row
                    // whose position value is not greater than this diver's is skipped.
                    for (int i = 0; i < row; i++)
                    {
                        Diver toDiver = results.get(i);
                        if (ndone >= curRound
                            && diver.getPosition() >= toDiver.getPosition())
                            continue;
                        int diff =
                            ec.getDiverDifference(event, diver, toDiver);
                        // A difference of 0 ends the scan and leaves the cell blank.
                        if (diff == 0)
                            break;
                        // 255: no usable difference to this diver
                        if (diff == 255)
                            continue;
                        // The difference is formatted by Award. When the compared diver is not
                        // ranked first, their rank follows in parentheses.
                        rv = Award.toShortString(diff);
                        if (toDiver.getRank() != 1)
                            rv += " (" + toDiver.getRank() + ")";
                        break;
                    }
                    return rv;
                }
            default:
                // Only columns 0 to 6 exist, matching getColumnCount.
                throw new IllegalStateException();
            }
        }
    }
}
