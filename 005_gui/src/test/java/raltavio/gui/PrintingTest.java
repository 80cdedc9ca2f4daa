/*
 * Runs the real GUI program once for the whole class inside a temporary home folder and checks how
 * printers from Settings are loaded and which output formats they offer. `startProgram` prepares
 * that folder before launch: a local update file and a configuration that lists one printer.
 * Printer objects are touched only on the Swing event thread, through `ProgramTest.onEDT` or
 * `invokeAndWait`. `quit` stops the program and removes the folder through `ProgramTest.quit`.
 */
package raltavio.gui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import raltavio.gui.prt.Printer;
import raltavio.report.ReportBuilderFactory;
import raltavio.report.ResultsReport;
import raltavio.report.print.StreamReportPrinter;

/**
 * Printers set up in Settings → Printers, in the running program (their settings live in its user folder).
 */
public class PrintingTest {

    private static File home;
    private static Thread program;

    @BeforeClass
    public static void startProgram() throws Exception {
        home = Files.createTempDirectory("raltavio-printing").toFile();
        // `user.home` is redirected before launch, so the program stores its settings under the
        // temporary folder instead of the real home.
        System.setProperty("user.home", home.getPath());
        File update = new File(home, "update.properties");
        try (Writer w = new FileWriter(update)) {
            w.write("updated=19700101\n");
        }
        // Set before launch, so the program started below sees the file URI of the local update
        // properties.
        System.setProperty("raltavio.gui.updateAddress", update.toURI().toString());
        // a printer listed in the settings whose name was never stored
        new File(home, ".raltavio").mkdir();
        try (Writer w = new FileWriter(new File(home, ".raltavio/raltavio.config"))) {
            // The config lists "club" under printers but stores no name for it, which is the case
            // the first test checks.
            w.write("printers=club\n");
        }
        program = ProgramTest.launch();
        // The tests may only start once both the GUI instance and its main window exist.
        ProgramTest.waitFor(() -> RaltavioGUI.INSTANCE != null && RaltavioGUI.getMainWindow() != null);
    }

    @AfterClass
    public static void quit() throws Exception {
        ProgramTest.quit(program, home);
    }

    @Test
    public void printerListedWithoutANameLoadsUnnamed() throws Exception {
        Printer club = ProgramTest.onEDT(() -> Printer.getPrinter("club"));
        // A printer with no stored name shows the GUI's "unnamed" label as its text.
        assertEquals(RaltavioGUI.getString("label.unnamed"), club.toString());
    }

    @Test
    public void ownStylesheetNamingOnlyItsMediaGivesAPdfFormat() throws Exception {
        // a user's XSLT file for A4 paper that leaves the page size to the media name
        File xslt = new File(home, "club.xslt");
        try (Writer w = new FileWriter(xslt)) {
            w.write("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:r='http://raltavio.net/raltavio/report-transformer' r:type='gfx' r:name='Club'"
                + " r:media='iso-a4' r:reports='Results'>"
                + "<xsl:template match='/'><s:spdl xmlns:s='urn:x-spdl-xml:xmlns'/></xsl:template></xsl:stylesheet>");
        }
        AtomicReference<Object> formats = new AtomicReference<Object>();
        // Printer work runs on the event thread; the `AtomicReference` carries the result out to
        // the test thread.
        SwingUtilities.invokeAndWait(() -> {
            Printer printer = Printer.newPrinter();
            // The "file:" prefix plus the stylesheet path selects the user's own XSLT file as the
            // report printer.
            printer.setReportPrinterId("file:" + xslt.getPath());
            for (ReportBuilderFactory report : Printer.getReportBuilderFactories()) {
                // Only the results report is queried, because the stylesheet declares
                // `r:reports='Results'`.
                if (report.getReportType() == ResultsReport.class) {
                    formats.set(printer.getReportPrinters(Printer.PublishAction.SAVE, report));
                }
            }
        });
        Object[] pdf = ((java.util.Collection<?>) formats.get()).toArray();
        // The stylesheet gives a media name but no page size, yet it still yields exactly one
        // format, and that format saves to PDF.
        assertEquals(1, pdf.length);
        assertEquals("pdf", ((StreamReportPrinter) pdf[0]).getFileNameExtension());
    }
}
