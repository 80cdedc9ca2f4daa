package raltavio.gui;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.ImportSet;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** A table model to display import sets in the table of the {@link ImportPtcpnsDialog}.
 */
public class ImportSetTableModel extends AbstractTableModel
{
    /**
     * Status shown in the second column for each imported entity.
     */
    public static enum ImportState
    {
        NEW, UPDATE, SKIPPED;

        @Override
        public String toString()
        {
            RaltavioGUI gui = RaltavioGUI.INSTANCE;
            // The label comes from the resource key built from the constant name, e.g.
            // "import.status.SKIPPED".
            return RaltavioGUI.getString("import.status." + name());
        }
    }

    /** An import entry of the table corresponding to a team, a judge, a participant or a diver. */
    private final static class Entry
    {
        final Object entity;
        final String name;

        Entry(Object entity, String name)
        {
            this.name = name;
            this.entity = entity;
        }
    }

    /**
     * Rows in this order: teams, judges, participants, divers.
     */
    private final List<Entry> list = new ArrayList<Entry>();
    private final CompetitionGUICtrl comp;
    private final ImportSet origImportSet;
    private final ImportSet is;

    /** Fills the table model with all entities from a given import set.
     * @param comp The competition where the data will be imported to.
     * @param impComp The competition from which data will be imported.
     * @param origImportSet The import set the entries are compared against.
     * @param is The import set whose entities are shown. Entities which map to the same
     * target as in origImportSet are marked as {@link ImportState#UPDATE}.
     */
    public ImportSetTableModel(CompetitionGUICtrl comp, CompetitionCtrl impComp,
    ImportSet origImportSet, ImportSet is)
    {
        this.comp = comp;
        this.origImportSet = origImportSet;

        // Collect teams, judges, participants and divers.
        for (Team team: is.getTeams())
            list.add(new Entry(team, impComp.getTeamCtrl().getName(team, 30, false)));
        for (Judge judge: is.getJudges())
            list.add(new Entry(judge, impComp.getJudgeCtrl().getNameWithTeam(judge)));
        for (Participant ptcpn: is.getPtcpns())
            list.add(new Entry(ptcpn, impComp.getParticipantCtrl().getNameWithTeam(ptcpn)));
        EventCtrl ec = impComp.getEventCtrl();
        DiverCtrl dc = impComp.getDiverCtrl();
        for (Diver diver: is.getDivers())
        {
            // Diver rows are labelled "event name: diver name".
            Event event = dc.getEvent(diver);
            String eventName = event.getName(ec);
            String diverName = dc.getName(diver);
            // A diver without a name is shown as "???".
            if (diverName == null)
                diverName = "???";
            list.add(new Entry(diver, eventName + ": " + diverName));
        }
        
        this.is = is;
    }
    
    /**
     * With the same set as original and shown set, every entity that is not new maps to the same
     * target and shows as UPDATE.
     */
    public ImportSetTableModel(CompetitionGUICtrl comp, CompetitionCtrl imp, ImportSet is)
    {
        this(comp, imp, is, is);
    }

    /**
     * Returns the set whose entities are shown, not the original.
     */
    public ImportSet getImportSet()
    {
        return is;
    }
    
    /* ---------- TableModel ---------- */

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public Class< ? > getColumnClass(int col)
    {
        if (col == 0)
            return String.class;
        else
            return ImportState.class;
    }

    @Override
    public String getColumnName(int col)
    {
        if (col == 0)
            return RaltavioGUI.getString("import.table.name");
        else
            return RaltavioGUI.getString("import.table.status");
    }

    @Override
    public int getRowCount()
    {
        return list.size();
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        // Column 0 is the label; every other column index returns the import state.
        Entry e = list.get(row);
        if (col == 0)
            return e.name;
        Object o = e.entity;
        if (o instanceof Team)
        {
            Team team = (Team)o;
            // UPDATE only when the entity is not new in the original set and both sets map it to
            // the same target key; otherwise NEW.
            if (!origImportSet.isNew(team) && origImportSet.getTargetTeamPk(team.getPk()).equals(is.getTargetTeamPk(team.getPk())))
                 return ImportState.UPDATE;
            else
                return ImportState.NEW;
        }
        else if (o instanceof Judge)
        {
            Judge judge = (Judge)o;
            if (!origImportSet.isNew(judge) && origImportSet.getTargetJudgePk(judge.getPk()).equals(is.getTargetJudgePk(judge.getPk())))
                 return ImportState.UPDATE;
            else
                return ImportState.NEW;
        }
        else if (o instanceof Participant)
        {
            Participant ptcpn = (Participant)o;
            if (!origImportSet.isNew(ptcpn) && origImportSet.getTargetPtcpnPk(ptcpn.getPk()).equals(is.getTargetPtcpnPk(ptcpn.getPk())))
                return ImportState.UPDATE;
            else
                return ImportState.NEW;
        }
        else if (o instanceof Diver)
        {
            Diver diver = (Diver)o;
            // Skipping is checked first, and only divers can be SKIPPED.
            if (is.isSkipped(diver))
                return ImportState.SKIPPED;
            else if (!origImportSet.isNew(diver) && origImportSet.getTargetDiverPk(diver.getPk()).equals(is.getTargetDiverPk(diver.getPk())))
                return ImportState.UPDATE;
            else
                return ImportState.NEW;
        }
        else if (o == null)
            throw new IllegalStateException("null");
        else
            throw new IllegalStateException(o.getClass().getName());
    }
}
