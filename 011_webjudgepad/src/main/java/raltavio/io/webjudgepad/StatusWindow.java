/*
 * Shows a small always-on-top status dialog with the server address and one row per possible
 * judge: number, name and latest award. The constructor builds every row up front for maxJudges
 * slots; later updates only change texts and colours. Every update method wraps its change in a
 * Runnable and queues it with SwingUtilities.invokeLater, so callers on any thread can use it
 * while the widgets are touched only on the Swing event thread. jcount, the number of named
 * judges, is written by the names task and read by the status task, both on that thread.
 */
package raltavio.io.webjudgepad;

import raltavio.swing.Heading;
import raltavio.swing.Label;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class StatusWindow {
    private final JDialog ui;
    private final Heading[] judgeNumbers;
    private final Label[] judgeNames;
    private final Label[] awards;
    private int jcount;
    
    private String getText(String key) {
        return ResourceBundle.getBundle("raltavio.io.webjudgepad.strings").getString(key);
    }
    
    /**
     * The main layout has two rows: the address header and value, then a judge grid with one
     * header row plus maxJudges rows across three columns.
     */
    StatusWindow(String title, Window parent, int maxJudges, String address) {
        this.ui = new JDialog(parent, title, Dialog.ModalityType.MODELESS);
        
        TableLayout mainLayout = new TableLayout(ui.getContentPane(), 2, 1);
        
        TableLayout.Group addressLayout = mainLayout.addGroup(mainLayout.newGroup(1, 2), 0, 0);
        addressLayout.addComponent(new Heading(getText("ctrl.address")), 0, 0);
        addressLayout.addComponent(new Label(address), 0, 1);
        
        TableLayout.Group judgeLayout = mainLayout.addGroup(mainLayout.newGroup(1 + maxJudges, 3), 1, 0);
        this.judgeNumbers = new Heading[maxJudges];
        this.judgeNames = new Label[maxJudges];
        this.awards = new Label[maxJudges];

        ((Heading) judgeLayout.addComponent(new Heading(getText("ctrl.judges")), 0, 1)).setAlignmentX(0f);
        ((Heading) judgeLayout.addComponent(new Heading(getText("ctrl.awards")), 0, 2)).setAlignmentX(0f);
        for (int i=0; i<maxJudges; i++) {
            judgeNumbers[i] = (Heading) judgeLayout.addComponent(new Heading(Integer.toString(i + 1)), 1 + i, 0);
            judgeNames[i] = (Label) judgeLayout.addComponent(new Label(30, false), 1 + i, 1);
            awards[i] = (Label) judgeLayout.addComponent(new Label("-----", false), 1 + i, 2);
            awards[i].enlargeFont(2f);
            awards[i].setText("--");
        }
        // The judge number headings get equal preferred and maximum widths so the first column
        // lines up across all rows.
        WidthManager.layoutPreferredWidth((JComponent[]) (Object) judgeNumbers);
        WidthManager.layoutMaximumWidth((JComponent[]) (Object) judgeNumbers);
        
        ui.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ui.setAlwaysOnTop(true);
        ui.setResizable(false);
        ui.pack();
    }
    
    /**
     * After showing the modeless dialog, focus is requested back for the parent window.
     */
    void show() {
        ui.setVisible(true);
        ui.getParent().requestFocus();
    }
    
    void close() {
        ui.dispose();
    }
    
    void setJudgeNames(String[] judgeNames) {
        SwingUtilities.invokeLater(new SetJudgeNamesTask(judgeNames));
    }
    
    void setStatus(int judge, boolean connected) {
        SwingUtilities.invokeLater(new SetStatusTask(judge, connected));
    }
    
    void clearAwards() {
        SwingUtilities.invokeLater(new ClearAwardsTask());
    }
    
    /**
     * A null award is shown as the same "--" placeholder used for empty rows.
     */
    void setAward(int judge, String award) {
        SwingUtilities.invokeLater(new SetAwardTask(judge, award == null ? "--" : award));
    }
    
    private final class SetJudgeNamesTask implements Runnable {
        private final String[] names;
        
        SetJudgeNamesTask(String[] names) {
            this.names = names;
        }
        
        /**
         * Rows past the supplied names are reset, name and award, to "--"; names must not exceed
         * maxJudges, or the first loop runs past the label array. With seven slots and five names,
         * jcount becomes 5 and rows six and seven are blanked; a null array blanks every row and
         * sets jcount to 0.
         */
        @Override
        public void run() {
            int i=0;
            if (names != null) {
                for (; i<names.length; i++) {
                    judgeNames[i].setText(names[i]);
                }
            }
            jcount = i;
            for (; i<judgeNames.length; i++) {
                judgeNames[i].setText("--");
                awards[i].setText("--");
            }
        }
    }
    
    private final class SetStatusTask implements Runnable {
        private final int judge;
        private final boolean connected;
        
        SetStatusTask(int judge, boolean connected) {
            this.judge = judge;
            this.connected = connected;
        }
        
        /**
         * judge is a zero-based row index. For an active judge (below jcount) a disconnect is
         * shown as white text on an opaque red background; for an unused slot only the text turns
         * red. Opacity follows whether a background was chosen, so a null background lets the
         * dialog show through.
         */
        @Override
        public void run() {
            Color fg, bg;
            if (judge < jcount) {
                bg = connected ? null : Color.RED;
                fg = connected ? Color.BLACK : Color.WHITE;
            } else {
                fg = connected ? Color.BLACK : Color.RED;
                bg = null;
            }
            judgeNumbers[judge].setForeground(fg);
            judgeNumbers[judge].setBackground(bg);
            judgeNumbers[judge].setOpaque(bg != null);
        }
    }
    
    private final class ClearAwardsTask implements Runnable {
        @Override
        public void run() {
            for (int i=0; i<awards.length; i++) {
                awards[i].setText("--");
            }
        }
    }
    
    private final class SetAwardTask implements Runnable {
        private final int judge;
        private final String award;
        
        SetAwardTask(int judge, String award) {
            this.judge = judge;
            this.award = award;
        }
        
        @Override
        public void run() {
            awards[judge].setText(award);                    
        }
    }
}
