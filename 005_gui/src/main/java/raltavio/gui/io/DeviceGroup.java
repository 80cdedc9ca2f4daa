/*
 * Names a group of configured devices and stores it the same way as devices: the ids sit in the
 * comma-separated "devgrps" property and each name sits under "devgrp.<id>.name". Membership is
 * kept in the devices' own "groups" lists, so a group finds its members by filtering all devices.
 * Changes are announced through ConfiguredDevice's shared listeners.
 */
package raltavio.gui.io;

import raltavio.StringUtils;
import raltavio.gui.RaltavioGUI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceGroup {
    private final String id;
    private final String propPrefix;

    DeviceGroup(String id) {
        this.id=id;
        propPrefix="devgrp."+id+".";
    }

    @Override public int hashCode() {
        return id.hashCode();
    }

    @Override public boolean equals(final Object other) {
        if (other instanceof DeviceGroup)
            return id.equals(((DeviceGroup)other).id);
        else
            return false;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return RaltavioGUI.getProp(propPrefix+"name");
    }

    public void setName(String name) {
        // Null becomes "" so the name key always exists after a set, and toString then returns ""
        // rather than null.
        if (name==null)
            name="";
        RaltavioGUI.setProp(propPrefix+"name", name);
        ConfiguredDevice.devicesChanged();
    }

    @Override public String toString() {
        return getName();
    }

    public List<ConfiguredDevice> getConfiguredDevices() {
        List<ConfiguredDevice> devs=ConfiguredDevice.getConfiguredDevices();
        // Starts from a fresh list of all devices and drops each one whose groups list lacks this
        // id.
        for (Iterator<ConfiguredDevice> devi=devs.iterator(); devi.hasNext();) {
            ConfiguredDevice dev=devi.next();
            if (!dev.isInGroup(id))
                devi.remove();
        }
        return devs;
    }

    public void remove() {
        String devProp=RaltavioGUI.getProp("devgrps");
        if (devProp==null)
            return;
        StringBuilder newDevs=new StringBuilder(devProp.length());
        for (String dev: StringUtils.split(devProp, ',')) {
            if (!id.equals(dev)) {
                if (newDevs.length()>0)
                    newDevs.append(',');
                newDevs.append(dev);
            }
        }
        RaltavioGUI.setProp("devgrps", newDevs.toString());
        RaltavioGUI.delProp(propPrefix+"name");
        // Members are still found through their own groups lists, so each one drops this id.
        for (ConfiguredDevice dev: getConfiguredDevices()) {
            dev.removeGroup(id);
        }
        ConfiguredDevice.devicesChanged();
    }

    public static DeviceGroup newDeviceGroup() {
        String devProp=RaltavioGUI.getProp("devgrps");
        int id=1;
        if (devProp!=null) {
            // pick an id above every existing numeric one
            for (String dev: StringUtils.split(devProp, ',')) {
                int devId;
                try {
                    devId=Integer.parseInt(dev);
                } catch (NumberFormatException ex) {
                    devId=-1;
                }
                // Ids follow the same rule as devices: "2,7" yields 8 and the list becomes
                // "2,7,8".
                if (devId>=id)
                    id=devId+1;
            }
        } else {
            devProp="";
        }
        String idStr=Integer.toString(id);
        if (devProp.length()>0)
            devProp=devProp+","+idStr;
        else
            devProp=idStr;
        RaltavioGUI.setProp("devgrps", devProp);
        ConfiguredDevice.devicesChanged();
        DeviceGroup rv=new DeviceGroup(idStr);
        // Writing an empty name creates the name key and notifies the listeners a second time.
        rv.setName("");
        return rv;
    }

    public static List<DeviceGroup> getDeviceGroups() {
        String devProp=RaltavioGUI.getProp("devgrps");
        if (devProp==null)
            return new ArrayList<DeviceGroup>(0);
        String[] devs=StringUtils.split(devProp, ',');
        List<DeviceGroup> rv=new ArrayList<DeviceGroup>(devs.length);
        // Empty entries are skipped.
        for (String dev: devs)
            if (dev.length()>0)
                rv.add(new DeviceGroup(dev));
        return rv;
    }

}
