/*
 * Represents one user-configured device whose whole state lives in the GUI property store under
 * keys built from its id, so instances are light handles that are equal when their ids match. The
 * comma-separated "devices" property lists the ids. The static factory appends a new id,
 * getConfiguredDevices builds handles from the list, and remove strips both the id and the
 * device's keys. Reads fall back to the driver's or IO driver's defaults when nothing is stored.
 * Setters notify a static listener list that is shared by all devices and by DeviceGroup.
 */
package raltavio.gui.io;

import raltavio.StringUtils;
import raltavio.gui.RaltavioGUI;
import raltavio.io.DeviceOperation;
import raltavio.io.Driver;
import raltavio.io.DriverProperty;
import raltavio.io.IODriver;
import raltavio.io.IOType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfiguredDevice {
    private final String id;
    /**
     * For id "3" the prefixes are "device.3." for plain settings, "device.3.config." for driver
     * settings and "device.3.ioconfig." for IO driver settings; the IO keys add the IO driver
     * class name and a dot before the setting name.
     */
    private final String propPrefix;
    private final String confPrefix;
    private final String ioConfPrefix;

    ConfiguredDevice(String id) {
        this.id=id;
        propPrefix="device."+id+".";
        confPrefix=propPrefix+"config.";
        ioConfPrefix=propPrefix+"ioconfig.";
    }

    /**
     * Seeds the keys of a new device: the driver class, a localized default name, and the first IO
     * driver for the driver's IO type unless that type is PRIVATE. Each setProp call notifies the
     * listeners.
     */
    ConfiguredDevice(String id, Driver driver) {
        this(id);
        setProp("driver", driver.getClass().getName());
        setProp("name", RaltavioGUI.getString("devman.new_device"));
        if (driver.getIOType()!=IOType.PRIVATE) {
            List<IODriver> iods=DriverManager.getInstance().getIODrivers(driver.getIOType());
            if (!iods.isEmpty())
                setIODriver(iods.get(0));
        }
        // A driver that cannot UPDATE but can perform the award display operation gets
        // ACCEPT_AWARDS bound to DISPLAY_AWARDS.
        if (!driver.isOperationSupported(DeviceOperation.UPDATE)
                && driver.isOperationSupported(IOAction.DISPLAY_AWARDS.deviceOp))
            setIOAction(Trigger.ACCEPT_AWARDS, IOAction.DISPLAY_AWARDS);
    }

    @Override public int hashCode() {
        return id.hashCode();
    }

    @Override public boolean equals(final Object other) {
        if (other instanceof ConfiguredDevice)
            return id.equals(((ConfiguredDevice)other).id);
        else
            return false;
    }

    public String getId() {
        return id;
    }

    private void setProp(String name, String value) {
        // A null value deletes the key instead of storing it, and every change, deletions
        // included, is reported to all listeners.
        if (value==null)
            RaltavioGUI.delProp(propPrefix+name);
        else
            RaltavioGUI.setProp(propPrefix+name, value);
        deviceChanged(this);
    }

    private void setConfProp(String name, String value) {
        if (value==null)
            RaltavioGUI.delProp(confPrefix+name);
        else
            RaltavioGUI.setProp(confPrefix+name, value);
        deviceChanged(this);
    }

    private void setIOConfProp(String name, String value) {
        // The key carries the currently selected IO driver's class name, so each IO driver keeps
        // its own settings and values stored under another class name are not read.
        String propName=ioConfPrefix+getProp("iodriver")+"."+name;
        if (value==null)
            RaltavioGUI.delProp(propName);
        else
            RaltavioGUI.setProp(propName, value);
        deviceChanged(this);
    }

    private String getProp(String name) {
        return RaltavioGUI.getProp(propPrefix+name);
    }

    private String getConfProp(String name) {
        return RaltavioGUI.getProp(confPrefix+name);
    }

    private String getIOConfProp(String name) {
        return RaltavioGUI.getProp(ioConfPrefix+getProp("iodriver")+"."+name);
    }

    @Override public String toString() {
        return getProp("name");
    }

    public String getName() {
        return getProp("name");
    }

    public void setName(String name) {
        // Null becomes "" so the name key is kept, and devicesChanged follows so that list views
        // can refresh their labels.
        if (name==null)
            name="";
        setProp("name", name);
        devicesChanged();
    }

    public Driver getDriver() {
        return DriverManager.getInstance().getDriver(getProp("driver"));
    }

    public String getDriverName() {
        Driver driver=DriverManager.getInstance().getDriver(getProp("driver"));
        // Returns "?" when the stored class name resolves to no driver.
        if (driver!=null)
            return driver.getName();
        else
            return "?";
    }

    public IOAction getIOAction(Trigger trigger) {
        String action=getProp("action."+trigger.name());
        // An unset trigger reads as the constant named NONE, and IOAction.valueOf throws if the
        // stored text names no constant.
        if (action==null)
            action="NONE";
        return IOAction.valueOf(action);
    }

    public void setIOAction(Trigger trigger, IOAction action) {
        setProp("action."+trigger.name(), action.name());
    }

    public String getConfig(String property) {
        String rv=getConfProp(property);
        // A stored value wins, otherwise the driver's default for that property is returned, which
        // may itself be null.
        if (rv==null) {
            rv=getDriver().getDefaultValue(property);
        }
        return rv;
    }

    public void setConfig(String property, String value) {
        setConfProp(property, value);
    }

    public void setConfig(String property, boolean value) {
        setConfProp(property, value?"true":"false");
    }

    public void setConfig(String property, int value) {
        setConfProp(property, Integer.toString(value));
    }

    /**
     * Holds only the properties the driver declares, skips any with neither a stored nor a default
     * value, and adds the device name under raltavio.name.
     */
    public Properties getConfig() {
        Properties props=new Properties();
        for (DriverProperty p: getDriver().getProperties()) {
            String value=getConfig(p.getId());
            if (value!=null)
                props.setProperty(p.getId(), value);
        }
        props.setProperty("raltavio.name", getName());
        return props;
    }

    public IODriver getIODriver() {
        return DriverManager.getInstance().getIODriver(getProp("iodriver"));
    }

    public void setIODriver(IODriver driver) {
        setProp("iodriver", driver.getClass().getName());
    }

    public void setIOConfig(String prop, String value) {
        setIOConfProp(prop, value);
    }

    public void setIOConfig(String prop, boolean value) {
        setIOConfProp(prop, value?"true":"false");
    }

    public void setIOConfig(String prop, int value) {
        setIOConfProp(prop, Integer.toString(value));
    }

    public String getIOConfig(String prop) {
        String rv=getIOConfProp(prop);
        if (rv==null) {
            rv=getIODriver().getDefaultValue(prop);
        }
        return rv;
    }

    /**
     * Works like getConfig() but over the IO driver's declared properties, and adds no name entry.
     */
    public Properties getIOConfig() {
        Properties props=new Properties();
        for (DriverProperty p: getIODriver().getProperties()) {
            String value=getIOConfig(p.getId());
            if (value!=null)
                props.setProperty(p.getId(), value);
        }
        return props;
    }

    public List<IOAction> getSupportedActions() {
        List<IOAction> rv=new ArrayList<IOAction>();
        Driver driver=getDriver();
        for (IOAction action: IOAction.values()) {
            // Actions with no device operation are always offered, others only when the driver
            // supports their operation.
            if (action.deviceOp==null)
                rv.add(action);
            else if (driver.isOperationSupported(action.deviceOp))
                rv.add(action);
        }
        return rv;
    }

    public void remove() {
        String devProp=RaltavioGUI.getProp("devices");
        if (devProp==null)
            return;
        // Rebuilds the list without this id, so for id "3" the list "1,3,4" becomes "1,4".
        StringBuilder newDevs=new StringBuilder(devProp.length());
        for (String dev: StringUtils.split(devProp, ',')) {
            if (!id.equals(dev)) {
                if (newDevs.length()>0)
                    newDevs.append(',');
                newDevs.append(dev);
            }
        }
        RaltavioGUI.setProp("devices", newDevs.toString());
        // Deletes only the keys the driver declares now, and IO settings only for the IO driver
        // selected now.
        for (DriverProperty p: getDriver().getProperties())
            RaltavioGUI.delProp(confPrefix+p.getId());
        final IODriver iod=getIODriver();
        if (iod!=null) {
            for (DriverProperty p: iod.getProperties())
                RaltavioGUI.delProp(ioConfPrefix+iod.getClass().getName()+"."+p.getId());
        }
        RaltavioGUI.delProp(propPrefix+"name");
        RaltavioGUI.delProp(propPrefix+"driver");
        RaltavioGUI.delProp(propPrefix+"iodriver");
        RaltavioGUI.delProp(propPrefix+"groups");
        for (Trigger trig: Trigger.values())
            RaltavioGUI.delProp(propPrefix+"action."+trig.name());
        devicesChanged();
    }

    public boolean isInGroup(String groupId) {
        // Group membership is a comma-separated list of group ids under this device's "groups"
        // key.
        String groups=getProp("groups");
        if (groups==null)
            return false;
        else {
            for (String group: StringUtils.split(groups, ','))
                if (group.equals(groupId))
                    return true;
            return false;
        }
    }

    public void addGroup(String groupId) {
        String groups=getProp("groups");
        // The id is appended as given. setProp already notifies deviceChanged, and devicesChanged
        // follows so that group views refresh.
        if (groups==null)
            setProp("groups", groupId);
        else
            setProp("groups", groups+","+groupId);
        deviceChanged(this);
        devicesChanged();
    }

    public void removeGroup(String groupId) {
        String groups=getProp("groups");
        if (groups!=null) {
            StringBuilder buf=new StringBuilder();
            for (String group: StringUtils.split(groups, ',')) {
                if (!group.equals(groupId)) {
                    if (buf.length()>0)
                        buf.append(',');
                    buf.append(group);
                }
            }
            // Removing the last group leaves the key with an empty value rather than deleting it.
            setProp("groups", buf.toString());
        }
        deviceChanged(this);
    }

    public static ConfiguredDevice newConfiguredDevice(Driver driver) {
        String devProp=RaltavioGUI.getProp("devices");
        int id=1;
        if (devProp!=null) {
            // pick an id above every existing numeric one
            for (String dev: StringUtils.split(devProp, ',')) {
                int devId;
                // A non-numeric id counts as -1 and so never raises the result.
                try {
                    devId=Integer.parseInt(dev);
                } catch (NumberFormatException ex) {
                    devId=-1;
                }
                if (devId>=id)
                    id=devId+1;
            }
        } else {
            devProp="";
        }
        // For example, "1,4,x" yields id 5 and the list becomes "1,4,x,5"; with no list at all the
        // id is 1.
        String idStr=Integer.toString(id);
        if (devProp.length()>0)
            devProp=devProp+","+idStr;
        else
            devProp=idStr;
        RaltavioGUI.setProp("devices", devProp);
        devicesChanged();
        return new ConfiguredDevice(idStr, driver);
    }

    public static List<ConfiguredDevice> getConfiguredDevices() {
        String devProp=RaltavioGUI.getProp("devices");
        if (devProp==null)
            return new ArrayList<ConfiguredDevice>(0);
        String[] devs=StringUtils.split(devProp, ',');
        List<ConfiguredDevice> rv=new ArrayList<ConfiguredDevice>(devs.length);
        // Empty entries get no handle.
        for (String dev: devs)
            if (dev.length()>0)
                rv.add(new ConfiguredDevice(dev));
        return rv;
    }

    /**
     * A single list for all devices, which DeviceGroup also notifies; listeners run in the order
     * they were added, on the caller's thread.
     */
    private static final List<DeviceChangeListener> changeListeners=new ArrayList<DeviceChangeListener>();

    public static void addDeviceChangeListener(DeviceChangeListener l) {
        changeListeners.add(l);
    }

    public static void removeDeviceChangeListener(DeviceChangeListener l) {
        changeListeners.remove(l);
    }

    /**
     * Tells every listener that the set of devices, or something shown across it such as names or
     * groups, changed.
     */
    public static void devicesChanged() {
        for (DeviceChangeListener l: changeListeners)
            l.devicesChanged();
    }

    /**
     * Tells every listener that the settings of this one device changed.
     */
    public static void deviceChanged(ConfiguredDevice device) {
        for (DeviceChangeListener l: changeListeners)
            l.deviceChanged(device);
    }

}
