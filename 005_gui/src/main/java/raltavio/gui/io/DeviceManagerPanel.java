/*
 * Edits the configured devices and device groups in a two-column panel: on the left a sorted list
 * with add, add-group and delete buttons, on the right an editor that is rebuilt from scratch
 * whenever a different device or group is selected. Selection runs through DevSelListener into
 * selectDevice or selectGroup, which record the shown item in curDev or curGrp and build widgets
 * whose listeners write straight back to that item. Changes reported through devicesChanged refill
 * the list and then restore or clear the selection. The panel subscribes to device changes when it
 * is built and unsubscribes only in closePane, so it must be closed through that method.
 */
package raltavio.gui.io;

import raltavio.gui.AbstractAction;
import raltavio.gui.ActionFactory;
import raltavio.gui.CloseablePane;
import raltavio.gui.RaltavioGUI;
import raltavio.gui.Heading;
import raltavio.gui.ToStringCmp;
import raltavio.io.DeviceOperation;
import raltavio.io.Driver;
import raltavio.io.DriverProperty;
import raltavio.io.IODriver;
import raltavio.io.IOType;
import raltavio.swing.Button;
import raltavio.swing.CheckBox;
import raltavio.swing.ComboBox;
import raltavio.swing.IntField;
import raltavio.swing.Label;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.Separator;
import raltavio.swing.TableLayout;
import raltavio.swing.TextDisplay;
import raltavio.swing.TextField;
import raltavio.swing.WidthManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The panel for managing devices (IOs and IO devices).
 */
public class DeviceManagerPanel extends JPanel implements DeviceChangeListener,CloseablePane{
    //Model//
    private final ListComponent devicesList;
    /**
     * Enabled only while a device or group is shown; selectDevice and selectGroup turn it on,
     * clearDevice turns it off.
     */
    private final Action delAction;
    //View//
    private final JPanel devContainer;
    /**
     * Holds the IO driver's property widgets; it exists only when the shown device's IO type is
     * not PRIVATE, and clearDevice resets it to null.
     */
    private JPanel iodevContainer;
    //Controller//
    private ConfiguredDevice curDev;
    /**
     * curDev and curGrp name the item shown in the editor; each of selectDevice, selectGroup and
     * clearDevice leaves at most one of them non-null, and the editor listeners act on whichever
     * is set when they fire.
     */
    private DeviceGroup curGrp;
    /**
     * Built once and reused by every editor rebuild; each wraps an inner class that reads curDev,
     * curGrp or the combo fields at the moment it fires, not when it was created.
     */
    private final ActionListener devNameListener 
        = ActionFactory.newPlainActionListener(new DevNameListener());
    private final ActionListener triggerListener
        = ActionFactory.newPlainActionListener(new TriggerListener());
    private final ActionListener actionListener
        = ActionFactory.newPlainActionListener(new IOActionListener());
    private final ActionListener ioDriverListener
        = ActionFactory.newPlainActionListener(new IODriverListener());
    private final ActionListener devPropListener
        = ActionFactory.newPlainActionListener(new DevPropListener());
    private final ActionListener iodevPropListener
        = ActionFactory.newPlainActionListener(new IODevPropListener());
    /////
    private boolean changingList;
    /**
     * triggerBox and actionBox are created only when the shown device's driver lacks UPDATE
     * support; TriggerListener and IOActionListener assume they are set.
     */
    private ComboBox triggerBox;
    private ComboBox actionBox;
    
    public DeviceManagerPanel(){
        //we have two columns.
        final TableLayout layout=new TableLayout(this,1,2);
        //first column: list of devices + toolbar
        TableLayout.Group devsGroup=layout.addGroup(layout.newGroup(5,1),0,0);
            // Starts empty; the devicesChanged call at the end of the constructor fills it.
            devicesList=new ListComponent(Collections.EMPTY_LIST,20,null);
                devicesList.setSelectAction(
                    ActionFactory.newPlainActionListener(new DevSelListener()));
                devicesList.setName("devman.devices");
                devicesList.setListCellFormat(DevListCellFormat.INSTANCE);
            // Rows of the five-by-one group: heading at 0, this list at 1, then the add, add-group
            // and delete buttons at 2, 3 and 4.
            javax.swing.JScrollPane devListSP=(javax.swing.JScrollPane)devsGroup.addComponent(
                devicesList.createScrollPane(15),1,0);
            devsGroup.addComponent(
                new Heading(devicesList),0,0);
            Button addButton=
                (Button)devsGroup.addComponent(new Button(ActionFactory.newPlainAction(new AddDevAction())),2,0);
            Button addGrpButton=
                (Button)devsGroup.addComponent(new Button(new AddDevGrpAction()),3,0);
            Button delButton=
                (Button)devsGroup.addComponent(new Button(delAction=ActionFactory.newPlainAction(new DelDevAction())),4,0);
                // Nothing is selected yet, so there is nothing to delete.
                delAction.setEnabled(false);
        // Lays out the list and the three buttons at one shared width.
        WidthManager.layoutMaximumWidth(new JComponent[]{devListSP,addButton,addGrpButton,delButton});
        //second column: device editor/viewer. Scrollable.
        devContainer=new JPanel();
        // The editor column asks for twice the list column's width at the same height, e.g. a 200
        // pixel wide list column gives a 400 pixel wide editor.
        final Dimension devsSize=devsGroup.getPreferredSize();
            devsSize.width *= 2;
        final JScrollPane devContSP=new JScrollPane(devContainer);
            devContSP.setPreferredSize(devsSize);
        layout.addComponent(devContSP,0,1);
        //initialization//
        devicesChanged();
        ConfiguredDevice.addDeviceChangeListener(this);
    }
    
    @Override
    public boolean closePane(){
        // Stops device change callbacks to this panel; closing is never refused.
        ConfiguredDevice.removeDeviceChangeListener(this);
        return true;
    }
    
    /**
     * Empties the editor and forgets the selection; the combo and container fields are nulled so
     * they no longer point at removed widgets.
     */
    void clearDevice(){
        devContainer.removeAll();
        devContainer.repaint();
        curDev=null;
        curGrp=null;
        delAction.setEnabled(false);
        iodevContainer=null;
        triggerBox=null;
        actionBox=null;
    }
    
    /**
     * host is either the device's Driver or its IODriver; any other type fails the cast to
     * IODriver.
     */
    String getPropName(DriverProperty prop,Object host){
        if(host instanceof Driver)
            return ((Driver)host).getPropertyName(prop);
        else return ((IODriver)host).getPropertyName(prop);
    }
    
    /**
     * Reads the device's own config for a Driver host and its IO config for anything else, keyed
     * by the property id.
     */
    String getPropValue(DriverProperty prop,Object host){
        if(host instanceof Driver)
            return curDev.getConfig(prop.getId());
        else return curDev.getIOConfig(prop.getId());
    }
    
    int getIntPropValue(DriverProperty prop,Object host){
        try{
            if(host instanceof Driver)
                return Integer.parseInt(curDev.getConfig(prop.getId()));
            else return Integer.parseInt(curDev.getIOConfig(prop.getId()));
        }catch(NumberFormatException ex){
            // An unparsable stored value, null included, is cleared by storing null and the value
            // read back is parsed instead; if that still is not a number the exception propagates
            // to the caller.
            if(host instanceof Driver){
                curDev.setConfig(prop.getId(),null);
                return Integer.parseInt(curDev.getConfig(prop.getId()));
            }else{
                curDev.setIOConfig(prop.getId(),null);
                return Integer.parseInt(curDev.getIOConfig(prop.getId()));
            }
        }
    }

    /**
     * Matches the stored string against enum constant names, the form DevPropListener stores;
     * returns null when nothing matches, which includes having no stored value.
     */
    Object getEnumPropValue(DriverProperty prop,Object host,Class<?> type){
        String v=getPropValue(prop,host);
        for(Object choice:type.getEnumConstants()){
            String choiceName=((Enum)choice).name();
            if(choiceName.equals(v)) return choice;
        }
        return null;
    }
    
    /**
     * Adds one labelled row per property, choosing a text field, int field, check box or combo box
     * by the property's type; each widget is named with the property id, which is how the
     * listeners tell which property changed. An empty array leaves the panel untouched.
     */
    void mkDevPropUI(final JPanel panel,final ActionListener listener,final DriverProperty[] props,Object propHost){
        if(props.length==0) return;
        final TableLayout panelLayout=new TableLayout(panel,1,1);
        final TableLayout.Group layout=panelLayout.addGroup(panelLayout.newGroup(props.length,2),0,0);
        for(int i=0;i<props.length;++i){
            final DriverProperty prop=props[i];
            final Class<?> type=prop.getType();
            final Component comp;
            if(type.equals(String.class))
                comp=new TextField(prop.getId(),getPropValue(prop,propHost),20,0,listener);
            else if(type.equals(Integer.class))
                comp=new IntField(prop.getId(),getIntPropValue(prop,propHost),prop.getMinValue(),prop.getMaxValue(),1,listener);
            else if(type.equals(Boolean.class)){
                // Booleans are stored as strings; only exactly "true" ticks the box, and any other
                // value, null included, leaves it clear.
                comp=new CheckBox(null,"true".equals(getPropValue(prop,propHost)),listener);
                    // The listeners look the property up by component name, so the check box is
                    // named with the property id here.
                    comp.setName(prop.getId());
            }
            else if(type.isEnum()) 
                comp=new ComboBox(prop.getId(),type.getEnumConstants(),getEnumPropValue(prop,propHost,type),20,listener);
            else throw new IllegalArgumentException("driver "+propHost.getClass().getName()+" property "+prop.getId()+" of type "+type.getClass().getName());
            // Row i gets the property's display name in column 0 and its widget in column 1.
            layout.addComponent(new Label(comp,getPropName(prop,propHost),null),i,0);
            layout.addComponent(comp,i,1);
        }
    }
        
    /**
     * Rebuilds the editor for dev: driver name and device name in row 0, the trigger-to-action
     * mapping in row 1 when shown, and in row 2 the driver properties, alone for a PRIVATE IO type
     * or otherwise in a tab next to the IO driver settings.
     */
    void selectDevice(ConfiguredDevice dev){
        devContainer.removeAll();
        curDev=dev;
        curGrp=null;
        //layout of the panel
        final TableLayout layout=new TableLayout(devContainer,3,1);
        //configuration manager
        TableLayout.Group confGrp=layout.addGroup(layout.newGroup(2,2),0,0);
        TextDisplay drvDisp=(TextDisplay)confGrp.addComponent(
            new TextDisplay("devman.driver",dev.getDriverName(),20),0,1);    
            confGrp.addComponent(
                new raltavio.gui.Label(drvDisp),0,0);
        TextField nameField=(TextField)confGrp.addComponent(
            new TextField("devman.devname",dev.getName(),20,0,devNameListener),1,1);
            confGrp.addComponent(
                new raltavio.gui.Label(nameField),1,0);
        //action manager
        Driver driver=curDev.getDriver();
        if(!driver.isOperationSupported(DeviceOperation.UPDATE)){
            //we only show action management if update is unsupported/unavailable
            TableLayout.Group actGrp=layout.addGroup(layout.newGroup(2,2),1,0);
            // The trigger combo opens on ACCEPT_AWARDS and the action combo on the action the
            // device maps to that trigger, so the two agree from the start.
            Trigger defaultTrigger=Trigger.ACCEPT_AWARDS;
            triggerBox=
                (ComboBox)actGrp.addComponent(new ComboBox("devman.trigger",Trigger.values(),defaultTrigger,triggerListener),1,0);
            actionBox=
                (ComboBox)actGrp.addComponent(new ComboBox("devman.ioaction",curDev.getSupportedActions().toArray(),curDev.getIOAction(defaultTrigger),actionListener),1,1);
            actGrp.addComponent(
                new Heading(triggerBox),0,0);
            actGrp.addComponent(
                new Heading(actionBox),0,1);
        }
        //device properties
        JPanel devPropsPanel=new JPanel();
        mkDevPropUI(devPropsPanel,devPropListener,driver.getProperties(),driver);
        // A PRIVATE IO type has no IO driver to pick, so no tabs and no iodevContainer are
        // created.
        if(driver.getIOType()==IOType.PRIVATE)
            layout.addComponent(devPropsPanel,2,0);
        else{
            JTabbedPane tabs=new JTabbedPane();
                tabs.addTab(RaltavioGUI.getString("devman.devsettings.title"),devPropsPanel);
            //io manager
            JPanel ioPanel=new JPanel();
                TableLayout ioLayout=new TableLayout(ioPanel,3,1);
                TableLayout.Group ioDrvGrp=ioLayout.addGroup(ioLayout.newGroup(1,2),0,0);
                IODriver curIO=curDev.getIODriver();
                // Offers only IO drivers of the driver's IO type and preselects the device's
                // current IO driver, which may be null.
                ComboBox ioDrvBox=(ComboBox)ioDrvGrp.addComponent(
                    new ComboBox("devman.iodriver",DriverManager.getInstance()
                        .getIODrivers(driver.getIOType()).toArray(),curIO,ioDriverListener),0,1);
                    ioDrvGrp.addComponent(
                        new raltavio.gui.Label(ioDrvBox),0,0);
                ioLayout.addComponent(
                    new Separator(),1,0);
                iodevContainer=(JPanel)ioLayout.addComponent(
                    new JPanel(),2,0);
                    // With no IO driver set yet the IO tab holds only the combo and an empty
                    // container until one is chosen.
                    if(curIO!=null) 
                        mkDevPropUI(iodevContainer,iodevPropListener,curIO.getProperties(),curIO);
                tabs.addTab(RaltavioGUI.getString("devman.iosettings.title"),ioPanel);
            layout.addComponent(tabs,2,0);
        }
        //repaint and enable action
        devContainer.revalidate();
        devContainer.repaint();
        // A device is now shown, so delete becomes available.
        delAction.setEnabled(true);
    }
    
    /**
     * Rebuilds the editor for grp: a name field, then one check box per configured device, sorted
     * by text form and ticked when the device already belongs to the group.
     */
    void selectGroup(DeviceGroup grp){
        devContainer.removeAll();
        curDev=null;
        curGrp=grp;
        //layout of the panel
        final TableLayout layout=new TableLayout(devContainer,2,1);
        //name manager
        TableLayout.Group confGrp=layout.addGroup(layout.newGroup(1,2),0,0);
        TextField nameField=(TextField)confGrp.addComponent(
            new TextField("devman.devname",grp.getName(),20,0,ActionFactory.newPlainActionListener(new DevGrpNameListener())),0,1);
            confGrp.addComponent(
                new raltavio.gui.Label(nameField),0,0);
        //devices manager
        final List<ConfiguredDevice> devices=ConfiguredDevice.getConfiguredDevices();
            Collections.sort(devices,ToStringCmp.INSTANCE);
        // The row count falls back to 1 when there are no devices; e.g. three devices give a
        // three-row group.
        TableLayout.Group devsGrp=layout.addGroup(layout.newGroup(devices.isEmpty() ? 1 : devices.size(),1),1,0);
        for(ConfiguredDevice dev:devices)
            devsGrp.addComponent(
                new CheckBox(dev.getName(),dev.isInGroup(grp.getId()),ActionFactory.newPlainActionListener(new DevGrpListener(dev))));
        //repaint and enable action
        devContainer.revalidate();
        devContainer.repaint();
        delAction.setEnabled(true);
    }
    
    @Override
    public void devicesChanged(){
        // Rebuilds the list from all devices and all groups, sorted together by their text form.
        final List<Object> devices=new ArrayList<>();
        devices.addAll(ConfiguredDevice.getConfiguredDevices());
        devices.addAll(DeviceGroup.getDeviceGroups());
        Collections.sort(devices,ToStringCmp.INSTANCE);
        try{
            // changingList makes DevSelListener ignore selection events fired while the list is
            // replaced; the finally block clears it even if setList throws.
            changingList=true;
            devicesList.setList(devices);
        }finally{ changingList=false; }
        // Finds the shown item by equals; if it is gone the editor is cleared, otherwise its row
        // is reselected, and since it equals the shown item DevSelListener skips a rebuild.
        int devIndex;
        if(curDev!=null) devIndex=devices.indexOf(curDev);
        else if(curGrp!=null) devIndex=devices.indexOf(curGrp);
        else return;
        if(devIndex==-1){
            delAction.setEnabled(false);
            clearDevice();
        }else devicesList.setSelectedIndex(devIndex);
    }
    
    @Override
    public void deviceChanged(ConfiguredDevice dev){
    }
        
    /**
     * Runs on list selection and rebuilds the editor only when the selected item differs from the
     * shown one, so reselecting the same row keeps the existing widgets.
     */
    private final class DevSelListener implements Runnable{
        @Override
        public void run(){
            if(changingList) return;
            Object sel=devicesList.getSelectedValue();
            if(sel==null) clearDevice();
            else if(sel instanceof ConfiguredDevice){
                ConfiguredDevice dev=(ConfiguredDevice)sel;
                if(!dev.equals(curDev))
                    selectDevice(dev);
            }else{
                // Anything in the list that is not a ConfiguredDevice is taken as a DeviceGroup,
                // the only other kind devicesChanged puts there.
                DeviceGroup grp=(DeviceGroup)sel;
                if(!sel.equals(curGrp))
                    selectGroup(grp);
            }
        }
    }

    private final class AddDevAction implements Runnable{
        @Override
        public void run(){
            // A cancelled dialog gives null and no device is created.
            Driver driver=new DriverDialog(DeviceManagerPanel.this).selectDriver();
            if(driver==null) return;
            ConfiguredDevice newDev=ConfiguredDevice.newConfiguredDevice(driver);
            // selectDevice runs before the row is selected, so curDev already equals the new
            // device when DevSelListener fires and no second rebuild happens.
            selectDevice(newDev);
            devicesList.setSelectedIndex(
                devicesList.getList().indexOf(curDev)); 
        }
    }
    
    private final class AddDevGrpAction extends AbstractAction{
        AddDevGrpAction(){ super("devman.new_devgrp"); }

        @Override
        protected void actionPerformed(){
            // As for devices, the editor is built first so the following row selection does not
            // rebuild it.
            selectGroup(DeviceGroup.newDeviceGroup());
            devicesList.setSelectedIndex(
                devicesList.getList().indexOf(curGrp));
        }
    }
        
    private final class DelDevAction implements Runnable{
        @Override
        public void run(){
            // Removes the shown device, or else the shown group; neither the list nor the editor
            // is updated here.
            if(curDev!=null) curDev.remove();
            else if(curGrp!=null) curGrp.remove();
        }
    }
    
    private final class DevNameListener implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent event){
            // Writes the name field text to the shown device; the field exists only while a device
            // is shown.
            curDev.setName(((TextField)event.getSource()).getText());
        }
    }
        
    private final class TriggerListener implements Runnable{
        @Override
        public void run(){
            // Shows in actionBox the action the device maps to the newly chosen trigger.
            actionBox.setSelectedItem(curDev.getIOAction((Trigger)triggerBox.getSelectedItem()));
        }
    }
    
    private final class IOActionListener implements Runnable{
        @Override
        public void run(){
            // Stores the chosen action for whichever trigger is selected at that moment.
            curDev.setIOAction((Trigger)triggerBox.getSelectedItem(),(IOAction)actionBox.getSelectedItem());
        }
    }
    
    private final class IODriverListener implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent event){
            IODriver drv=(IODriver)((ComboBox)event.getSource()).getSelectedItem();
            // A null choice only empties the IO property area; the device keeps its current IO
            // driver.
            if(drv==null){
                iodevContainer.removeAll();
                iodevContainer.revalidate();
                iodevContainer.repaint();
                return;
            }else
            if(drv.equals(curDev.getIODriver())) return;
            // The new driver is stored on the device first, then its properties are laid out with
            // values read from the device's IO config.
            curDev.setIODriver(drv);
            iodevContainer.removeAll();
            if(drv!=null) mkDevPropUI(iodevContainer,iodevPropListener,drv.getProperties(),drv);
            iodevContainer.revalidate();
            iodevContainer.repaint();
        }
    }
    
    private final class DevPropListener implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent event){
            final Object source=event.getSource();
            // The widget's name is the property id set in mkDevPropUI; each value is stored in the
            // form the getters read back: text, int, boolean, or the enum constant's name.
            final String prop=((Component)source).getName();
            if(source instanceof TextField)
                curDev.setConfig(prop,((TextField)source).getText());
            else if(source instanceof IntField)
                curDev.setConfig(prop,((IntField)source).getValue().intValue());
            else if(source instanceof CheckBox)
                curDev.setConfig(prop,((CheckBox)source).isSelected());
            else if(source instanceof ComboBox)
                curDev.setConfig(prop,((Enum)((ComboBox)source).getSelectedItem()).name());
            else throw new IllegalStateException();
        }
    }
        
    private final class IODevPropListener implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent event){
            final Object source=event.getSource();
            // Same mapping as DevPropListener, but writes to the IO config that the IO driver's
            // properties read from.
            final String prop=((Component)source).getName();
            if(source instanceof TextField)
                curDev.setIOConfig(prop,((TextField)source).getText());
            else if(source instanceof IntField)
                curDev.setIOConfig(prop,((IntField)source).getValue().intValue());
            else if(source instanceof CheckBox)
                curDev.setIOConfig(prop,((CheckBox)source).isSelected());
            else if(source instanceof ComboBox)
                curDev.setIOConfig(prop,((Enum)((ComboBox)source).getSelectedItem()).name());
            else throw new IllegalStateException();
        }
    }
    
    private final static class DevListCellFormat implements ListCellFormat{
        static final DevListCellFormat INSTANCE = new DevListCellFormat();

        @Override
        public Object formatCell(Object cell){
            // Items whose text form is empty are shown with the localized unnamed label instead.
            String name=cell.toString();
            if(name==null || name.length()==0)
                name=RaltavioGUI.getString("label.unnamed");
            return name;
        }
    }
    
    
    private final class DevGrpNameListener implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent event){
            // Renames the shown group; this listener exists only inside a group editor.
            curGrp.setName(((TextField)event.getSource()).getText());
        }
    }

    private final class DevGrpListener implements ActionListener{
        /**
         * The device whose check box this listener is bound to; the group comes from curGrp when
         * the box is clicked.
         */
        private final ConfiguredDevice dev;
        
        DevGrpListener(ConfiguredDevice dev){ this.dev=dev; }
        
        @Override
        public void actionPerformed(ActionEvent event){
            // Ticking adds the shown group's id to the device and clearing removes it.
            if(((CheckBox)event.getSource()).isSelected())
                dev.addGroup(curGrp.getId());
            else dev.removeGroup(curGrp.getId());
        }
    }
}
