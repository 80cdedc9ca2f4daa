/*
 * Finds extension jars in one directory and registers the rulesets they provide. getModules scans
 * moduleDir on first use and caches the loaded Module list. configureRulesets reuses that list and
 * passes each ruleset module's id and class loader to Raltavio, at most once per manager.
 */
package raltavio.gui.ext;

import raltavio.raltavio.Raltavio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ExtensionManager {
    private static final Logger logger = Logger.getLogger(ExtensionManager.class.getName());
    private final File moduleDir;
    private final List<Module> modules = new ArrayList<Module>();
    private boolean rulesetsDone = false;

    public ExtensionManager(final File moduleDir) {
        this.moduleDir=moduleDir;
    }

    public List<Module> getModules() {
        // The empty list also means "not yet scanned", so a directory with no loadable module is
        // scanned again on every call.
        if (modules.isEmpty()) {
            logger.config("loading modules");
            for (File modFile: moduleDir.listFiles()) {
                if (modFile.isFile() && modFile.getName().toLowerCase().endsWith(".jar")) {
                    Module mod=Module.loadModule(modFile);
                    if (mod!=null)
                        modules.add(mod);
                }
            }
            logger.config("found "+modules.size()+" modules");
        }
        return modules;
    }

    public void configureRulesets(Raltavio raltavio) {
        if (!rulesetsDone) {
            logger.config("configuring rulesets");
            for (Module mod: getModules())
                if (mod.hasContent("ruleset"))
                    raltavio.addRulesetModule(mod.getId(), mod.getLoader());
            rulesetsDone=true;
        }
    }

}
