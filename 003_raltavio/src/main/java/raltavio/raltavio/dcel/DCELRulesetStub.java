/*
 * Loads a ruleset script, runs it once to read its descriptive variables, and either keeps the
 * program for later calls or unloads it. The constructor defines the String and Language globals
 * before loading, executes the script, then takes the returned object or the root scope as
 * driverObject and reads the metadata from there. The DCELSeriesRules and DCELTeamScores built by
 * the factory methods reach the script through driverObject and driverProgram, and call
 * setCurrentLocale so that Language matches the competition.
 */
package raltavio.raltavio.dcel;

import dcel.DCELException;
import dcel.DCELProgram;
import dcel.DCELString;
import dcel.Variables;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.InvalidRulesetException;
import raltavio.raltavio.Ruleset;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.TeamScoreRules;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * A ruleset written as a DCEL script (<code>name.rules</code> for series
 * rules, <code>name.ts</code> for team scores). The script's root variables
 * RulesetDisplayName, RulesetVersion, RulesetAuthor, RulesetDescription and
 * Deprecates (array of ruleset names) describe it; the global Language holds
 * the language of the competition for each call.
 */
public class DCELRulesetStub implements Ruleset
{
    private final String rulesetName;
    private final String displayName;
    private final String version;
    private final String author;
    private final String description;
    private final String[] deprecates;
    /**
     * Set only through setDeprecated; it is not read from the script.
     */
    private boolean deprecated;
    /**
     * Language last handed to the script, which setCurrentLocale compares against to skip repeated
     * updates.
     */
    private String language;

    /**
     * Scope holding the script's definitions, null when the driver is not kept.
     */
    Variables driverObject;
    DCELProgram driverProgram;

    public DCELRulesetStub(String rulesetName, File ruleFile, File rulesetDir,
            InputStream resource, ClassLoader loader, boolean loadDriver) {
        this.rulesetName = rulesetName;
        DCELProgram program = new DCELProgram();
        if (rulesetDir != null) {
            // A ruleset directory becomes the only search path for files the script loads.
            program.setSearchPath(new File[] { rulesetDir });
        }
        program.setFileLoader(loader);
        // Starts as the JVM default language until a competition's locale replaces it.
        language = Locale.getDefault().getLanguage();
        program.defineValue("String", DCELString.makeString(""));
        program.defineValue("Language", DCELString.makeString(language));
        try {
            try {
                if (resource != null) {
                    program.load(ruleFile.getPath(), resource);
                } else {
                    // Without a resource stream the script is read from ruleFile itself; with one,
                    // ruleFile only names the source.
                    program.load(ruleFile);
                }
            } finally {
                if (resource != null) {
                    // The stream is closed whether or not loading succeeds.
                    resource.close();
                }
            }
            Object rv = program.execute();
            // A script that returns an object provides its own driver scope; otherwise its
            // top-level variables serve.
            driverObject = rv instanceof Variables ? (Variables) rv : program.getRootScope();
            displayName = getString("RulesetDisplayName");
            version = getString("RulesetVersion");
            author = getString("RulesetAuthor");
            description = getString("RulesetDescription");
            // Deprecates must be an array when present; any other value raises ClassCastException,
            // reported as an invalid ruleset.
            Object[] depr = (Object[]) driverObject.getValue("Deprecates");
            if (depr != null) {
                deprecates = new String[depr.length];
                for (int i = 0; i < depr.length; i++) {
                    deprecates[i] = DCELString.toJavaString(depr[i]);
                }
            } else {
                deprecates = null;
            }
        } catch (DCELException | IOException | IllegalArgumentException | ClassCastException ex) {
            // Each load, run or conversion failure becomes InvalidRulesetException prefixed with
            // the ruleset name.
            throw new InvalidRulesetException(rulesetName + ": " + ex.getMessage());
        }
        if (loadDriver) {
            driverProgram = program;
        } else {
            driverObject = null;
            // Without the driver only the metadata read above remains, and the program is
            // released.
            program.unload();
        }
    }

    private String getString(String name) {
        Object value = driverObject.getValue(name);
        return value == null ? null : DCELString.toJavaString(value);
    }

    @Override
    public String getRulesetName() {
        return rulesetName;
    }

    @Override
    public String getRulesetDisplayName() {
        // Falls back to the ruleset name when the script sets no display name.
        return displayName != null ? displayName : rulesetName;
    }

    @Override
    public String getRulesetVersion() {
        return version;
    }

    @Override
    public String getRulesetAuthor() {
        return author;
    }

    @Override
    public String getRulesetDescription(Locale l) {
        // The same description is returned for every locale.
        return description;
    }

    @Override
    public boolean isDeprecated() {
        return deprecated;
    }

    @Override
    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    public String[] getDeprecates() {
        return deprecates;
    }

    synchronized void setCurrentLocale(Locale locale) {
        // The root scope is written only when the language changes, for example from "en" to "de".
        if (!locale.getLanguage().equals(language)) {
            language = locale.getLanguage();
            driverProgram.getRootScope().set("Language", DCELString.makeString(language));
        }
    }

    public SeriesRules newSeriesRules(CompetitionCtrl cc) {
        return new DCELSeriesRules(this, cc);
    }

    public TeamScoreRules newTeamScoreRules(CompetitionCtrl cc) {
        return new DCELTeamScores(this, cc);
    }
}
