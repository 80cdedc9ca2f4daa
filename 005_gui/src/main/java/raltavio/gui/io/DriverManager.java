/*
 * Discovers Driver and IODriver implementations through Java's ServiceLoader in each extension
 * module that has "io" content, and keeps them in two maps keyed by implementation class name. The
 * single instance is made lazily by getInstance, and its constructor does all the loading, so the
 * maps are filled once. Lookups hand out new lists in the maps' unspecified order, so callers sort
 * them as needed.
 */
package raltavio.gui.io;

import raltavio.gui.RaltavioGUI;
import raltavio.gui.ext.Module;
import raltavio.io.Driver;
import raltavio.io.IODriver;
import raltavio.io.IOType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Logger;

public class DriverManager{
    private final static Logger logger = Logger.getLogger(DriverManager.class.getName());
    
    private static DriverManager INSTANCE;
    
    public static DriverManager getInstance(){
        // The null check is repeated inside the lock so that concurrent first calls create only
        // one instance.
        if(INSTANCE==null) synchronized(DriverManager.class){
            if(INSTANCE==null) INSTANCE=new DriverManager();
        }
        return INSTANCE;
    }
    
    /**
     * Filled only by the constructor; a second class with the same name replaces the first, and a
     * warning is logged.
     */
    private final static Map<String,Driver> drivers
         = new HashMap<>();
    private final static Map<String,IODriver> iodrivers
         = new HashMap<>();
    
    private DriverManager(){
        logger.config("loading IO drivers");
        for(Module m:RaltavioGUI.INSTANCE.getExtensionManager().getModules()){
            if(!m.hasContent("io")) continue;
            ServiceLoader<Driver> svc=m.loadServices(Driver.class);
            Iterator<Driver> it=svc.iterator();
            //only failures of hasNext() count against the retry limit
            int retry=0;
            // Each failing hasNext call counts, and after ten failures in one module the loop
            // stops for that loader; a failing next call is logged without counting.
            while(retry<10){
                try{
                    if(!it.hasNext()) break;
                }catch(ServiceConfigurationError er){
                    logger.warning(m.getId()+": "+er.toString());
                    ++retry;
                    continue;
                }
                try{
                    Driver d=it.next();
                    if(drivers.put(d.getClass().getName(),d)!=null)
                        logger.warning(m.getId()+": duplicate driver: "+d.getClass().getName());
                }catch(ServiceConfigurationError er){
                    logger.warning(m.getId()+": "+er.toString());
                }
            }
            // IO drivers are loaded the same way, with their own counter of ten hasNext failures.
            ServiceLoader<IODriver> svcA=m.loadServices(IODriver.class);
            Iterator<IODriver> itA=svcA.iterator();
            int retryA=0;
            while(retryA<10){
                try{
                    if(!itA.hasNext()) break;
                }catch(ServiceConfigurationError er){
                    logger.warning(m.getId()+": "+er.toString());
                    ++retryA;
                    continue;
                }
                try{
                    IODriver d=itA.next();
                    if(iodrivers.put(d.getClass().getName(),d)!=null)
                        logger.warning(m.getId()+": duplicate driver: "+d.getClass().getName());
                }catch(ServiceConfigurationError er){
                    logger.warning(m.getId()+": "+er.toString());
                }
            }
        }
    }
    
    public List<Driver> getDrivers(){
        // A copy, so callers may sort or change it without touching the map.
        return new ArrayList<>(drivers.values());
    }
    
    public Driver getDriver(String driver){
        return drivers.get(driver);
    }

    public List<IODriver> getIODrivers(){
        return new ArrayList<>(iodrivers.values());
    }

    /**
     * Keeps only IO drivers of the given type, in a new list that is empty when none match.
     */
    public List<IODriver> getIODrivers(IOType type){
        List<IODriver> rv=new ArrayList<>();
        for(IODriver drv:iodrivers.values())
            if(drv.getIOType()==type) rv.add(drv);
        return rv;
    }
    
    public IODriver getIODriver(String driver){
        return iodrivers.get(driver);
    }
}
