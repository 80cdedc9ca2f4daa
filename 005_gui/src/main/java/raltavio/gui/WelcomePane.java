/*
 * Builds the start screen: the logo, a title, new and load competition buttons, a clickable label
 * for each recent file, then manual, settings and user rulesets buttons. The right column's rows
 * are sized from the recent file count before the components are added in order.
 */
package raltavio.gui;

import raltavio.swing.Button;
import raltavio.swing.Separator;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Welcome pane which shows the logo, the main actions and the recently opened files.
 */
public class WelcomePane extends JPanel {
    private final RaltavioGUI dcgui;
    
    WelcomePane(final RaltavioGUI dcgui) {
        this.dcgui = dcgui;
        final TableLayout layout = new TableLayout(this, 1, 1);
        
        // One row, two columns: the logo goes in column 0 and the nested button group in column 1.
        final TableLayout.Group grp = layout.addGroup(layout.newGroup(1, 2), 0, 0);
        final List<RecentFile> recentFiles = dcgui.getRecentFiles();
        // 8 fixed rows (title, two buttons, two separators, three more buttons) plus one per
        // recent file; with 3 recent files this is 11 rows.
        final TableLayout.Group rgrp = grp.addGroup(
                layout.newGroup(8 + recentFiles.size(), 1), 0, 1);
        BufferedImage logo;
        // An IOException leaves logo null, and the logo label is then omitted.
        try {
            logo = ImageIO.read(getClass().getResourceAsStream("raltavio.png"));
        } catch (IOException ex) {
            logo = null;
        }
        if (logo != null) {
            final ImageIcon icon = new ImageIcon(logo);
            final JLabel logoLabel = (JLabel)grp.addComponent(new JLabel(icon), 0, 0);
            // Caps the label at the icon's size so it does not stretch with the layout.
            logoLabel.setMaximumSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
            logoLabel.setAlignmentY(0);
        }
        final raltavio.swing.Label title = (raltavio.swing.Label)rgrp.addComponent(
                new raltavio.swing.Label("Raltavio 6", false));
        title.enlargeFont(2.0f);
        rgrp.addComponent(new Button(NewCompetitionAction.INSTANCE));
        rgrp.addComponent(new Button(LoadCompetitionAction.INSTANCE));
        for (RecentFile recentFile : recentFiles) {
            final raltavio.swing.Label lab = (raltavio.swing.Label)rgrp.addComponent(
                    new raltavio.swing.Label(recentFile.toString(), false));
            // Clicking a recent file label loads that file in the main window.
            lab.setClickListener(new LoadRecentFileAction(recentFile));
        }
        rgrp.addComponent(new Separator());
        rgrp.addComponent(new Button(ManualAction.INSTANCE));
        rgrp.addComponent(new Separator());
        rgrp.addComponent(new Button(SettingsAction.INSTANCE));
        rgrp.addComponent(new Button(UserRulesetsAction.INSTANCE));
        WidthManager.layoutMaximumWidth(rgrp, 0);
        // Centers the whole group in the pane both ways.
        grp.setAlignmentX(0.5f);
        grp.setAlignmentY(0.5f);
    }
    
    
    /**
     * Keeps only the File from the RecentFile and passes it to the main window's competition
     * loading when triggered.
     */
    private class LoadRecentFileAction extends AbstractActionListener {
        private final File file;
        
        LoadRecentFileAction(final RecentFile file) {
            this.file = file.file;
        }
        
        @Override
        protected void actionPerformed() {
            final RaltavioGUI gui = dcgui;
            RaltavioGUI.getMainWindow().loadCompetition(file);
        }
    }
    
}
