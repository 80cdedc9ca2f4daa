package raltavio.gui;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.ImportSet;
import raltavio.swing.Button;
import raltavio.swing.Table;
import raltavio.swing.TableLayout;
import raltavio.swing.WrapTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.table.TableCellRenderer;

/** A dialog that shows which participants and divers will be imported. It is either used in
 * "confirm" or in "read-only" mode.
 * <p>
 * In "confirm" mode (passing null as the imported import set to the constructor
 * and using the method {@link #confirmImport()}) the user can cancel the import.
 * <p>
 * In "read-only" mode (passing the imported import set to the constructor
 * and using the method {@link #showImport()}) it only informs the user about which participants and
 * divers were imported.
 */
@SuppressWarnings("serial")
public class ImportPtcpnsDialog extends Dialog implements ActionListener, CompCloseListener
{
    private final CompetitionGUICtrl comp;
    private final Table impTable;
    private boolean cancel;

    /**
     * A null importedIs selects confirm mode; otherwise the dialog only shows what was imported.
     */
    ImportPtcpnsDialog(CompetitionGUICtrl comp, CompetitionCtrl impComp, ImportSet is, ImportSet importedIs)
    {
        super(importedIs != null ? "import.imported.title" : "import.confirm.title");
        this.comp = comp;

        TableLayout layout = new TableLayout(getContentPane(), 2, 1);
        
        ImportSetTableModel impModel;
        // Confirm mode works on a clone, so the caller's import set stays unchanged and can later
        // serve as the original to compare against.
        if (importedIs == null)
            impModel = new ImportSetTableModel(comp, impComp, is.clone());
        else
            impModel = new ImportSetTableModel(comp, impComp, is, importedIs);
        impTable = new Table(impModel, this);
        // Column widths come from sample strings, not pixel values.
        impTable.setColWidth(0, "A long name for something like diver and event");
        impTable.setColWidth(1, "XXXXXXXXX");
        // Both columns get the wrapping renderer so a skipped row is red across its full width.
        impTable.setCellRenderer(0, new CellRenderer(impTable.getCellRenderer(0, 0)));
        impTable.setCellRenderer(1, new CellRenderer(impTable.getCellRenderer(0, 1)));
        
        layout.addComponent(impTable.createScrollPane(20), 0, 0);
        
        if (importedIs == null)
            createOkCancel(layout, layout.getRootGroup(), 1, 0, "import", "cancel");
        else
        {
            // A lone close button, right-aligned and made the default button, replaces the
            // import/cancel pair.
            TableLayout.Group clgrp = layout.addGroup(layout.newGroup(1, 1), 1, 0);
			Button close = (Button) clgrp
					.addComponent(new Button(new Dialog.CloseAction()), 0, 0);
            clgrp.setAlignmentX(1);
            getRootPane().setDefaultButton(close);
        }
        pack();
        setLocationRelativeTo(null);
    }
    
    /** Shows this dialog and waits until the user has made a choice.
     * @return The "confirmed" import set or null if the user cancelled the import.
     */
    public ImportSet confirmImport()
    {
        // Registered before showing, because setVisible blocks until the dialog closes and closing
        // the competition must be able to cancel it.
        comp.addCompCloseListener(this);
        setVisible(true);
        if (cancel)
            return null;
        else
            return ((ImportSetTableModel)impTable.getModel()).getImportSet();
    }
    
    /** Shows a non-modal information dialog.
     */
    public void showImport()
    {
        // Modeless, so setVisible returns at once and the caller continues.
        setModalityType(ModalityType.MODELESS);
        comp.addCompCloseListener(this);
        setVisible(true);
    }

    /* ---------- ActionListener ---------- */

    public void actionPerformed(ActionEvent e)
    { }

    @Override
    protected void dialogCanceled()
    {
        // The flag is set before the base class handles the cancel, so confirmImport sees it once
        // setVisible returns.
        cancel = true;
        super.dialogCanceled();
    }

    /* ---------- CompCloseListener ---------- */
    
    public void compClosed(CompetitionGUICtrl comp)
    {
        // Closing the target competition counts as cancelling the import.
        dialogCanceled();
    }
    
    /* ---------- Dialog ---------- */

    @Override
    public void dispose()
    {
        // Removes the listener added in confirmImport or showImport.
        comp.removeCompCloseListener(this);
        super.dispose();
    }

    /** A table cell renderer which sets the background to red if the import status of a row is "skipped".
     */
    private final class CellRenderer extends WrapTableCellRenderer
    {
        CellRenderer(TableCellRenderer orig)
        {
            super(orig);
        }

        @Override
        public Component transform(Component c, Object value, int row, int col)
        {
            // Reads the status column of the same row, so the colour depends on the row, not the
            // cell.
            ImportSetTableModel.ImportState state = (ImportSetTableModel.ImportState)impTable.getModel().getValueAt(row, 1);
            if (state == ImportSetTableModel.ImportState.SKIPPED)
                c.setBackground(Color.RED);
            else
                c.setBackground(null);
            return c;
        }
    }
}
