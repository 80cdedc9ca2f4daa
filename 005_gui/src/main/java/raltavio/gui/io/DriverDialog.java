/*
 * Shows a dialog with a combo box of all loaded drivers, sorted by text form, and hands back the
 * one confirmed with OK.
 */
package raltavio.gui.io;

import raltavio.gui.Dialog;
import raltavio.gui.Label;
import raltavio.gui.ToStringCmp;
import raltavio.io.Driver;
import raltavio.swing.ComboBox;
import raltavio.swing.TableLayout;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

public class DriverDialog extends Dialog{
    private final ComboBox drivers;
    private Driver driver;
    
    DriverDialog(final Component onComponent){
        super(onComponent, "driversel.title");
        final TableLayout layout=new TableLayout(getContentPane(),2,1);
        TableLayout.Group choiceGrp=layout.addGroup(layout.newGroup(1,2),0,0);
        List<Driver> drivers=DriverManager.getInstance().getDrivers();
        // getDrivers returns a fresh list, so sorting it leaves the manager's map alone.
        Collections.sort(drivers,ToStringCmp.INSTANCE);
        // Preselects the first driver, or nothing when none are loaded; the combo has no listener
        // because the choice is read only on approval.
        this.drivers=(ComboBox)choiceGrp.addComponent(
            new ComboBox("driversel.drivers",drivers.toArray(),drivers.isEmpty() ? null : drivers.get(0),null),0,1);
            choiceGrp.addComponent(
                new Label(this.drivers),0,0);
        createOkCancel(layout,layout.getRootGroup(),1,0);
        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }
    
    /**
     * Returns the driver field as it stands once setVisible returns; it stays null unless
     * dialogApproved ran.
     */
    public Driver selectDriver(){
        setVisible(true);
        return this.driver;
    }
    
    @Override
    protected void dialogApproved(){
        driver=(Driver)drivers.getSelectedItem();
        dispose();
    }
}
