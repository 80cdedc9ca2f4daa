/*
 * Provides the Swing editor for user-defined rulesets and the series inside them. A top bar picks
 * a ruleset through a popup and a series through a combo box. setRuleset fills the series list and
 * hands the selected entry to setSeries, which tears down and rebuilds the whole editor area for
 * that series. Each editor control has its own listener inner class that writes the new value
 * straight into the current Series and stamps the owning ruleset's date. The current ruleset,
 * series and editor holder are shared by all listeners, and saveUserRulesets runs on every ruleset
 * or series switch and on close.
 */
package raltavio.gui.userrules;

import raltavio.StringUtils;
import raltavio.competition.DD;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.EventFormat;
import raltavio.raltavio.Ruleset;
import raltavio.raltavio.userrules.Series;
import raltavio.raltavio.userrules.UserRuleset;
import raltavio.gui.AbstractAction;
import raltavio.gui.AbstractActionListener;
import raltavio.gui.ActionFactory;
import raltavio.gui.RaltavioGUI;
import raltavio.gui.Label;
import raltavio.gui.RuleSelPane;
import raltavio.gui.RulesetFormat;
import raltavio.platform.swing.ActionBuilder;
import raltavio.swing.Button;
import raltavio.swing.CheckBox;
import raltavio.swing.ComboBox;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.IntField;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.Table;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.ValuePopupButton;
import raltavio.swing.WidthManager;

import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * Panel laid out as two rows: a fixed-height action bar on top and a scrollable editor area below
 * that is rebuilt for each selected series.
 */
@SuppressWarnings("serial")
public class UserRulesetsPanel
    extends JPanel
{
    /**
     * Owning GUI, used to reach the user ruleset collection, to save it and to resolve localized
     * strings for phase names.
     */
    private final RaltavioGUI dcgui;
    /**
     * Stamp written into ruleset.date after every edit: fourteen digits of year, month, day, hour,
     * minute and second, so stamps sort as text in time order.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Shows the current Ruleset, not the UserRuleset; ChangeRulesetListener maps the chosen value
     * back to its UserRuleset.
     */
    private final ValuePopupButton rulesetSel;
    private final ComboBox seriesSel;
    private final Button newSeriesButton, editRulesetButton,
        delRulesetButton, delSeriesButton, copySeriesButton;

    /**
     * Current selection, both null until the user picks a ruleset; listeners write into series and
     * touch ruleset.date, so they depend on both being set.
     */
    private UserRuleset ruleset;
    private Series series;

    /**
     * Emptied and refilled by setSeries; sits inside a scroll pane so a long series editor can
     * scroll.
     */
    private final JPanel editorPanel;
    
    /**
     * Holder for the controls of the series editor currently shown, so listeners can read values
     * back and toggle edit/delete buttons; a fresh instance is made for each setSeries call.
     */
    private static final class SeriesEditorFields
    {
        TextField nameField;
        IntField roundsField;
        ComboBox genderField, heightField, minHeightField, maxHeightField;
        IntField minAgeField, maxAgeField;
        ComboBox threeSumModeField, oneSumModeField, resultModeField;
        CheckBox ddBonusField;
        IntField dd20CountField;
        IntField copyDivesCountField;
        IntField copyDivesOffsetField;
        CheckBox copyDivesFromPrelField;
        CheckBox carryResultField;
        IntField limitedDivesField;
        IntField requiredGroupsField;
        IntField requiredLimitedGroupsField;
        IntField requiredUnlimitedGroupsField;
        TextField ddLimitField;
        ComboBox dupDiveModeField;
        TextField resultsLinkField;
        
        ListComponent rulesList;
        Button editRuleButton, delRuleButton;
        
        ResultClassesTableModel rcTableModel;
        Table rcTable;
        Button editRcButton, delRcButton;
        
        DivesTableModel diveTableModel;
        Table diveTable;
        Button editDiveButton, delDiveButton;
    }

    /**
     * Combo box entry for the fixed board height of a series, which lives as bit flags in
     * Series.id; a null entry in the combo stands for no fixed height.
     */
    private static enum HeightItem
    {
        H1,
        H3,
        HP;

        @Override
        public String toString()
        {
            switch (this) {
            case H1:
                return StringUtils.upperCaseFirst(RaltavioGUI.getRaltavioString("series.1m"));
            case H3:
                return StringUtils.upperCaseFirst(RaltavioGUI.getRaltavioString("series.3m"));
            case HP:
                return StringUtils.upperCaseFirst(RaltavioGUI.getRaltavioString("series.platform"));
            }
            throw new IllegalStateException();
        }

        /**
         * Checks the height bits in priority order 0x100, 0x200, 0x400; for example, id 0x10201
         * gives H3, and an id with none of these bits gives null, which selects the empty combo
         * entry.
         */
        public static HeightItem valueOf(int series)
        {
            if ((series & 0x100) != 0) {
                return H1;
            }
            if ((series & 0x200) != 0) {
                return H3;
            }
            if ((series & 0x400) != 0) {
                return HP;
            }
            return null;
        }
    }

    /**
     * Combo box entry wrapping a DiveHeight, used for the optional minimum and maximum height of a
     * series.
     */
    private static enum HeightLimitItem
    {
        H1(DiveHeight.HEIGHT_1),
        H3(DiveHeight.HEIGHT_3),
        H5(DiveHeight.HEIGHT_5),
        H7(DiveHeight.HEIGHT_7),
        H10(DiveHeight.HEIGHT_10),
        H12(DiveHeight.HEIGHT_12),
        H15(DiveHeight.HEIGHT_15),
        H20(DiveHeight.HEIGHT_20),
        H27(DiveHeight.HEIGHT_27);

        final DiveHeight h;

        private HeightLimitItem(DiveHeight h)
        {
            this.h = h;
        }

        @Override
        public String toString()
        {
            switch (this) {
            case H1:
                return RaltavioGUI.getRaltavioString("height.1m");
            case H3:
                return RaltavioGUI.getRaltavioString("height.3m");
            case H5:
                return RaltavioGUI.getRaltavioString("height.5m");
            case H7:
                return RaltavioGUI.getRaltavioString("height.7m");
            case H10:
                return RaltavioGUI.getRaltavioString("height.10m");
            case H12:
                return RaltavioGUI.getRaltavioString("height.12m");
            case H15:
                return RaltavioGUI.getRaltavioString("height.15m");
            case H20:
                return RaltavioGUI.getRaltavioString("height.20m");
            case H27:
                return RaltavioGUI.getRaltavioString("height.27m");
            }
            throw new IllegalStateException();
        }

        /**
         * Maps each DiveHeight constant to its entry; any constant without a case falls through to
         * an IllegalArgumentException naming it.
         */
        public static HeightLimitItem valueOf(DiveHeight h)
        {
            switch (h) {
            case HEIGHT_1:
                return H1;
            case HEIGHT_3:
                return H3;
            case HEIGHT_5:
                return H5;
            case HEIGHT_7:
                return H7;
            case HEIGHT_10:
                return H10;
            case HEIGHT_12:
                return H12;
            case HEIGHT_15:
                return H15;
            case HEIGHT_20:
                return H20;
            case HEIGHT_27:
                return H27;
            }
            throw new IllegalArgumentException(h.name());
        }

        /**
         * Turns the stored height text back into an entry; null text (no limit) gives null, while
         * any other text goes through DiveHeight.parse and then valueOf.
         */
        public static HeightLimitItem parse(String s)
        {
            if (s == null) {
                return null;
            }
            return valueOf(DiveHeight.parse(s));
        }
    }

    /**
     * Combo box entry for the gender of a series, which is stored in the two low bits of
     * Series.id.
     */
    private static enum GenderItem
    {
        MEN,
        WOMEN,
        MIXED;

        @Override
        public String toString()
        {
            switch (this) {
            case MEN:
                return RaltavioGUI.getRaltavioString("series.men");
            case WOMEN:
                return RaltavioGUI.getRaltavioString("series.women");
            case MIXED:
                return RaltavioGUI.getRaltavioString("series.men_women");
            }
            throw new IllegalStateException();
        }

        /**
         * Bit 1 means men and bit 2 means women, so both set (id & 3 == 3) gives MIXED; neither
         * bit gives null, the empty combo entry.
         */
        public static GenderItem valueOf(int series)
        {
            if (((series & 1) != 0) && ((series & 2) != 0)) {
                return MIXED;
            }
            if ((series & 1) != 0) {
                return MEN;
            }
            if ((series & 2) != 0) {
                return WOMEN;
            }
            return null;
        }
    }

    /**
     * Builds only the action bar and an empty editor area; the series controls stay disabled until
     * a ruleset is chosen through setRuleset.
     */
    public UserRulesetsPanel(RaltavioGUI dcgui)
    {
        this.dcgui = dcgui;

        // Outer grid of 2 rows by 1 column: row 0 holds the action bar, row 1 the scrolled editor.
        TableLayout layout = new TableLayout(this, 2, 1);
        layout.setLayoutStyle(GaplessLayoutStyle.INSTANCE);
        layout.getRootGroup().setContainerGaps(false);
        //  ... action panel ...
        JPanel actionPanel = layout.addComponent(new JPanel(), 0, 0);
        // The action bar is a 2 by 5 grid: row 0 is for the ruleset and row 1 for the series, each
        // with a label in column 0, the selector in column 1 and buttons in columns 2 to 4.
        actionPanel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        ActionBuilder actionBuilder = ActionFactory.newPlainActionBuilder("userrules.action");
        TableLayout actionLayout = new TableLayout(actionPanel, 2, 5);
        actionLayout.getRootGroup().setContainerGaps(false);
        //  ... ruleset panel with select && buttons ...
        rulesetSel = actionLayout.addComponent(new ValuePopupButton("userrules.ruleset", null, 20,
                new RulesetPopupFactory(), new ChangeRulesetListener(), RulesetFormat.INSTANCE), 0, 1);
        // Label bound to the selector it describes; the same pattern repeats for every labelled
        // control in this panel.
        actionLayout.addComponent(new Label(rulesetSel), 0, 0);
        Button newRulesetButton = actionLayout.addComponent(new Button(new NewRulesetAction()), 0, 2);
        newRulesetButton.setAlignmentY(0.5f);
        editRulesetButton = actionLayout.addComponent(new Button(new EditRulesetAction()), 0, 3);
        editRulesetButton.setAlignmentY(0.5f);
        delRulesetButton = actionLayout.addComponent(new Button(new DelRulesetAction()), 0, 4);
        delRulesetButton.setAlignmentY(0.5f);
        //  ... series panel with select && buttons ...
        seriesSel = actionLayout.addComponent(new ComboBox("userrules.series", new Object[0],
                null, 20, new ChangeSeriesListener()), 1, 1);
        actionLayout.addComponent(new Label(seriesSel), 1, 0);
        // Series selector and series buttons start disabled because there is no ruleset whose
        // series could be listed yet; setRuleset enables them.
        seriesSel.setEnabled(false);
        seriesSel.setListCellFormat(new SeriesNameFormat());
        // New and copy series are bound through the action builder to the private methods below
        // instead of separate action classes.
        newSeriesButton = actionLayout.addComponent(new Button(actionBuilder.bind("newSeries", this::newSeries)), 1, 2);
        newSeriesButton.setEnabled(false);
        copySeriesButton = actionLayout.addComponent(new Button(actionBuilder.bind("copySeries", this::copySeries)), 1, 3);
        copySeriesButton.setEnabled(false);
        delSeriesButton = actionLayout.addComponent(new Button(new DelSeriesAction()), 1, 4);
        delSeriesButton.setAlignmentY(0.5f);
        //  ... compute width
        WidthManager.layoutPreferredWidth(new JComponent[] { rulesetSel, seriesSel });
        // Gives the paired selectors, and the buttons in the same columns, a common preferred
        // width so the two rows line up.
        WidthManager.layoutPreferredWidth(new JComponent[] { editRulesetButton, copySeriesButton, delSeriesButton });
        // Caps the action bar at its preferred height so extra vertical space goes to the editor
        // row.
        actionPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, actionPanel.getPreferredSize().height));
        //  ... editor panel ...
        editorPanel = new JPanel();
        editorPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Editor may grow without limit; the scroll pane supplies scrollbars once the series
        // editor is larger than the view.
        layout.addComponent(new JScrollPane(editorPanel), 1, 0);
    }

    /**
     * Writes all user rulesets out through the GUI; meant to be called when the panel is closed so
     * the last edits are kept.
     */
    public void close()
    {
        dcgui.saveUserRulesets();
    }
    
    /**
     * Builds the ruleset chooser fresh each time the popup opens, so newly added or deleted
     * rulesets appear in it.
     */
    private final class RulesetPopupFactory
        implements PopupPaneFactory
    {
        @Override
        public RuleSelPane createPopupPane()
        {
            // RuleSelPane works on Ruleset objects, so each UserRuleset is unwrapped in list
            // order.
            List<Ruleset> rulesets = new ArrayList<Ruleset>();
            for (UserRuleset r : dcgui.getUserRulesets().getRulesets()) {
                rulesets.add(r.getRuleset());
            }
            return new RuleSelPane(dcgui, rulesets, null);
        }
    }

    /**
     * Makes r the current ruleset and syncs the action bar; with a ruleset it lists its series and
     * opens the selected one, or none if the list is empty.
     */
    private void setRuleset(UserRuleset r)
    {
        // Saves before switching so edits to the previous ruleset are written out before its
        // editor goes away.
        dcgui.saveUserRulesets();
        ruleset = r;
        // Null clears the selector, disables every ruleset and series control and empties the
        // series list; the editor area is not touched on this path.
        if (r == null) {
            rulesetSel.setValue(null);
            editRulesetButton.setEnabled(false);
            delRulesetButton.setEnabled(false);
            newSeriesButton.setEnabled(false);
            copySeriesButton.setEnabled(false);
            seriesSel.setEnabled(false);
            seriesSel.setItems(new Object[0]);
            return;
        }
        rulesetSel.setValue(r.getRuleset());
        editRulesetButton.setEnabled(true);
        delRulesetButton.setEnabled(true);
        // Copy series is not enabled here; setSeries enables it only once a series is actually
        // shown.
        newSeriesButton.setEnabled(true);
        seriesSel.setEnabled(true);
        // After the list is refilled the combo box's selected item decides which series opens; an
        // empty list leads to setSeries(null).
        updateSeriesList();
        if (seriesSel.getSelectedItem() != null) {
            setSeries((Series)seriesSel.getSelectedItem());
        }
        else {
            setSeries(null);
        }
    }

    /**
     * Refills the series combo from the current ruleset, sorted by SeriesNameCmp; needs ruleset to
     * be non-null.
     */
    private void updateSeriesList()
    {
        // Sorts a copy so the ruleset's own series order is left as it is.
        List<Series> seriesList = new ArrayList<Series>(ruleset.getSeriesList());
        Collections.sort(seriesList, Series.SeriesNameCmp.INSTANCE);
        seriesSel.setItems(seriesList);
    }

    /**
     * Shows the given series in the editor, or clears the editor for null; it saves first, drops
     * the old editor holder and lays out every control from the series' current values.
     */
    private void setSeries(Series series)
    {
        dcgui.saveUserRulesets();
        this.series = series;
        // Old controls and their holder are dropped before building, so listeners of the previous
        // series no longer reach any live holder.
        editorPanel.removeAll();
        editor = null;
        // With no series only the delete and copy buttons need disabling; revalidate and repaint
        // make the emptied area show.
        if (series == null) {
            delSeriesButton.setEnabled(false);
            copySeriesButton.setEnabled(false);
            editorPanel.revalidate();
            editorPanel.repaint();
            return;
        }
        delSeriesButton.setEnabled(true);
        copySeriesButton.setEnabled(true);
        editor = new SeriesEditorFields();
        // Editor is one row of 3 columns: series fields, then tables and lists, then the copy and
        // carry options for non-final series.
        TableLayout layout = new TableLayout(editorPanel, 1, 3);
        // Field grid of 19 rows by 2 columns, labels in column 0 and controls in column 1, both
        // aligned to the top-left.
        TableLayout.Group contentLayout = layout.addGroup(layout.newGroup(19, 2), 0, 0);
        contentLayout.setAlignmentX(0.0f);
        contentLayout.setAlignmentY(0.0f);
        editor.nameField = contentLayout.addComponent(new TextField("userrules.seriesName", series.name, 20,
                40, new SeriesNameListener()), 0, 1);
        contentLayout.addComponent(new Label(editor.nameField), 0, 0);
        // Rounds range from 1 up to the event type's maximum number of dives; SeriesRoundsListener
        // adds the limited-dive lower bound.
        editor.roundsField = contentLayout.addComponent(new IntField("userrules.rounds", series.rounds,
                1, series.getEventType().getMaxDives(), 1, new SeriesRoundsListener()), 1, 1);
        contentLayout.addComponent(new Label(editor.roundsField), 1, 0);
        // The leading null entry lets a series have no gender bits set.
        GenderItem[] genderChoices = { null, GenderItem.MEN, GenderItem.WOMEN, GenderItem.MIXED };
        editor.genderField = contentLayout.addComponent(new ComboBox("userrules.gender", genderChoices,
                GenderItem.valueOf(series.id), 20, new GenderListener()), 2, 1);
        contentLayout.addComponent(new Label(editor.genderField), 2, 0);
        HeightItem[] heightChoices = { null, HeightItem.H1, HeightItem.H3, HeightItem.HP };
        editor.heightField = contentLayout.addComponent(new ComboBox("userrules.height", heightChoices,
                HeightItem.valueOf(series.id), 20, new SeriesHeightListener()), 3, 1);
        contentLayout.addComponent(new Label(editor.heightField), 3, 0);
        // The same choice array backs both height limits; the leading null means no limit and maps
        // to a null height string in the series.
        HeightLimitItem[] hlimChoices = { null, HeightLimitItem.H1, HeightLimitItem.H3,
                HeightLimitItem.H5, HeightLimitItem.H7, HeightLimitItem.H10, HeightLimitItem.H12,
                HeightLimitItem.H15, HeightLimitItem.H20, HeightLimitItem.H27 };
        editor.minHeightField = contentLayout.addComponent(new ComboBox("userrules.minHeight", hlimChoices,
                HeightLimitItem.parse(series.minHeight), 20, new SeriesMinHeightListener()), 4, 1);
        contentLayout.addComponent(new Label(editor.minHeightField), 4, 0);
        editor.maxHeightField = contentLayout.addComponent(new ComboBox("userrules.maxHeight", hlimChoices,
                HeightLimitItem.parse(series.maxHeight), 20, new SeriesMaxHeightListener()), 5, 1);
        contentLayout.addComponent(new Label(editor.maxHeightField), 5, 0);
        // Minimum and maximum age share one row: a nested 1 by 3 group holding min field, dash,
        // max field under one label.
        TableLayout.Group ageGroup = contentLayout.addGroup(layout.newGroup(1, 3), 6, 1);
        contentLayout.addComponent(new Label("userrules.ageLimit.label"), 6, 0);
        // A null age limit is shown as 0, and the age listeners turn 0 back into null, so 0 here
        // means no limit; the range is 0 to 100.
        editor.minAgeField = ageGroup.addComponent(new IntField(null, series.minAge != null ? series.minAge : 0, 0, 100, 1, new SeriesMinAgeListener()), 0, 0);
        editor.minAgeField.setToolTipText(RaltavioGUI.getString("userrules.minAge.tooltip"));
        ageGroup.addComponent(new JLabel("\u2013"), 0, 1);
        editor.maxAgeField = ageGroup.addComponent(new IntField(null, series.maxAge != null ? series.maxAge : 0, 0, 100, 1, new SeriesMaxAgeListener()), 0, 2);
        editor.maxAgeField.setToolTipText(RaltavioGUI.getString("userrules.maxAge.tooltip"));
        // Index 1 means the three-judge sum uses all scores; the listener reads the selected index
        // rather than the text.
        String[] threeSumChoices = {
            RaltavioGUI.getString("userrules.3sumMode.one"),
            RaltavioGUI.getString("userrules.3sumMode.all")
        };
        editor.threeSumModeField = contentLayout.addComponent(new ComboBox("userrules.3sumMode", threeSumChoices,
                series.getThreeJudgesSumAll() ? threeSumChoices[1] : threeSumChoices[0],
                20, new SeriesThreeSumModeListener()), 7, 1);
        editor.threeSumModeField.setToolTipText(RaltavioGUI.getString("userrules.3sumMode.tooltip"));
        contentLayout.addComponent(new Label(editor.threeSumModeField), 7, 0);
        String[] resultModeChoices = {
            RaltavioGUI.getString("userrules.resultMode.normal"),
            RaltavioGUI.getString("userrules.resultMode.simple")
        };
        editor.resultModeField = contentLayout.addComponent(new ComboBox("userrules.resultMode", resultModeChoices,
                series.getSimpleResults() ? resultModeChoices[1] : resultModeChoices[0],
                20, new SeriesResultModeListener()), 8, 1);
        editor.resultModeField.setToolTipText(RaltavioGUI.getString("userrules.resultMode.tooltip"));
        contentLayout.addComponent(new Label(editor.resultModeField), 8, 0);
        editor.ddBonusField = contentLayout.addComponent(new CheckBox(series.isDDBonus(),
                new SeriesDDBonusListener(), "userrules.ddBonus"), 9, 1);
        editor.ddBonusField.setToolTipText(RaltavioGUI.getString("userrules.ddBonus.tooltip"));
        contentLayout.addComponent(new Label(editor.ddBonusField), 9, 0);
        editor.dd20CountField = contentLayout.addComponent(new IntField("userrules.dd20Count",
                series.getDD20Count(), 0, series.getEventType().getMaxDives(), 1,
                new SeriesDD20CountListener()), 10, 1);
        editor.dd20CountField.setToolTipText(RaltavioGUI.getString("userrules.dd20Count.tooltip"));
        contentLayout.addComponent(new Label(editor.dd20CountField), 10, 0);
        String[] dupDiveModeChoices = {
                RaltavioGUI.getString("userrules.dupDiveMode.value.no"),
                RaltavioGUI.getString("userrules.dupDiveMode.value.pos"),
                RaltavioGUI.getString("userrules.dupDiveMode.value.yes"),
            };
        // The stored mode is used directly as an index into the three choices, so it must lie in 0
        // to 2; the listener writes the index back.
        editor.dupDiveModeField = contentLayout.addComponent(new ComboBox("userrules.dupDiveMode", dupDiveModeChoices,
                dupDiveModeChoices[series.getDupDiveMode()], 20, new SeriesDupDiveModeListener()), 11, 1);
        contentLayout.addComponent(new Label(editor.dupDiveModeField), 11, 0);
        editor.limitedDivesField = contentLayout.addComponent(new IntField("userrules.limitedDives",
                series.getLimitedDiveCount(), 0, series.getEventType().getMaxDives(), 1,
                new SeriesLimitedCountListener()), 12, 1);
        contentLayout.addComponent(new Label(editor.limitedDivesField), 12, 0);
        // DD limit is free text of width 8 and at most 4 characters; a null limit shows as an
        // empty field.
        editor.ddLimitField = contentLayout.addComponent(new TextField("userrules.ddLimit", series.getDDLimit() != null ? series.getDDLimit().toString() : null,
                8, 4, new SeriesDDLimitListener()), 13, 1);
        contentLayout.addComponent(new Label(editor.ddLimitField), 13, 0);
        // Required group counts run from 0 to 6 and null is shown as 0; unlike the age fields, the
        // listeners store 0 as a number, not null.
        editor.requiredGroupsField = contentLayout.addComponent(new IntField("userrules.requiredGroups",
                series.requiredGroups != null ? series.requiredGroups : 0, 0, 6,
                1, new SeriesReqGrpListener()), 14, 1);
        contentLayout.addComponent(new Label(editor.requiredGroupsField), 14, 0);
        editor.requiredLimitedGroupsField = contentLayout.addComponent(new IntField("userrules.requiredLimitedGroups",
                series.requiredLimitedGroups != null ? series.requiredLimitedGroups : 0, 0, 6,
                1, new SeriesReqLimGrpListener()), 15, 1);
        contentLayout.addComponent(new Label(editor.requiredLimitedGroupsField), 15, 0);
        editor.requiredUnlimitedGroupsField = contentLayout.addComponent(new IntField("userrules.requiredUnlimitedGroups",
                series.requiredUnlimitedGroups != null ? series.requiredUnlimitedGroups : 0, 0, 6,
                1, new SeriesReqUnlimGrpListener()), 16, 1);
        contentLayout.addComponent(new Label(editor.requiredUnlimitedGroupsField), 16, 0);
        String[] oneSumChoices = {
                RaltavioGUI.getString("userrules.1sumMode.none"),
                RaltavioGUI.getString("userrules.1sumMode.multiply"),
                RaltavioGUI.getString("userrules.1sumMode.no_multiply")
            };
        // Index 0 means no one-judge mode, otherwise the enum ordinal plus one; this matches
        // SeriesOneSumModeListener as long as MULTIPLY comes before NO_MULTIPLY.
        editor.oneSumModeField = contentLayout.addComponent(new ComboBox("userrules.1sumMode", oneSumChoices,
                oneSumChoices[series.oneJudgeMode == null ? 0 : series.oneJudgeMode.ordinal() + 1],
                20, new SeriesOneSumModeListener()), 17, 1);
        editor.oneSumModeField.setToolTipText(RaltavioGUI.getString("userrules.1sumMode.tooltip"));
        contentLayout.addComponent(new Label(editor.oneSumModeField), 17, 0);
        editor.resultsLinkField = contentLayout.addComponent(new TextField("userrules.resultsLinkId",
                series.resultsLinkId, 20, 40, new ResultsLinkIdListener()), 18, 1);
        contentLayout.addComponent(new Label(editor.resultsLinkField), 18, 0);

        // Second column: a 10 by 1 stack of result class table, dive table and rule list, each
        // with its label above and buttons below, then the default dives button.
        contentLayout = layout.addGroup(layout.newGroup(10, 1), 0, 1);
        contentLayout.setAlignmentX(0.0f);
        contentLayout.setAlignmentY(0.0f);
        // Result class table reads from the series; edit and delete stay disabled until
        // ResultClassSelectListener sees a selected row.
        editor.rcTableModel = new ResultClassesTableModel(series);
        editor.rcTable = new Table(editor.rcTableModel, null);
        editor.rcTable.setSelectListener(new ResultClassSelectListener());
        // Column widths are given as sample strings, which size each column to fit such text.
        editor.rcTable.setColWidth(0, "XXXXXXX");
        editor.rcTable.setColWidth(1, " 000,00 ");
        editor.rcTable.setName("userrules.resultClasses");
        // Scroll pane sized for 5 rows and capped at its preferred size so the table does not
        // stretch.
        JScrollPane rcTableScroller = contentLayout.addComponent(editor.rcTable.createScrollPane(5), 1, 0);
        rcTableScroller.setMaximumSize(rcTableScroller.getPreferredSize());
        Label l = contentLayout.addComponent(new Label(editor.rcTable), 0, 0);
        l.setAlignmentX(0.5f);
        editor.rcTable.setToolTipText(RaltavioGUI.getString("userrules.resultClasses.tooltip"));
        TableLayout.Group rcButGrp = contentLayout.addGroup(layout.newGroup(1, 3), 2, 0);
        Button newRcButton    = rcButGrp.addComponent(new Button(new NewRcAction()), 0, 0);
        editor.editRcButton   = rcButGrp.addComponent(new Button(new EditRcAction()), 0, 1);
        editor.delRcButton    = rcButGrp.addComponent(new Button(new DeleteRcAction()), 0, 2);
        editor.editRcButton.setEnabled(false);
        editor.delRcButton.setEnabled(false);
        WidthManager.layoutPreferredWidth(new JComponent[] { newRcButton, editor.editRcButton, editor.delRcButton });
        // Dive table with ten columns: the dive column followed by nine value columns, one sized
        // for a height range label.
        editor.diveTableModel = new DivesTableModel(series);
        editor.diveTable = new Table(editor.diveTableModel, null);
        editor.diveTable.setSelectListener(new DiveSelectListener());
        editor.diveTable.setColWidth(0, " 00000A ");
        editor.diveTable.setColWidth(1, " 00.0 ");
        editor.diveTable.setColWidth(2, " 00.0 ");
        editor.diveTable.setColWidth(3, " 00.0 ");
        editor.diveTable.setColWidth(4, " 00.0 ");
        editor.diveTable.setColWidth(5, " 00.0 ");
        editor.diveTable.setColWidth(6, " 10-12 m ");
        editor.diveTable.setColWidth(7, " 00.0 ");
        editor.diveTable.setColWidth(8, " 00.0 ");
        editor.diveTable.setColWidth(9, " 00.0 ");
        editor.diveTable.setName("userrules.dives");
        JScrollPane diveTableScroller = contentLayout.addComponent(editor.diveTable.createScrollPane(10), 4, 0);
        diveTableScroller.setMaximumSize(diveTableScroller.getPreferredSize());
        l = contentLayout.addComponent(new Label(editor.diveTable), 3, 0);
        l.setAlignmentX(0.5f);
        editor.diveTable.setToolTipText(RaltavioGUI.getString("userrules.dives.tooltip"));
        TableLayout.Group diveButGrp = contentLayout.addGroup(layout.newGroup(1, 3), 5, 0);
        Button newDiveButton    = diveButGrp.addComponent(new Button(new NewDiveAction()), 0, 0);
        editor.editDiveButton   = diveButGrp.addComponent(new Button(new EditDiveAction()), 0, 1);
        editor.delDiveButton    = diveButGrp.addComponent(new Button(new DeleteDiveAction()), 0, 2);
        editor.editDiveButton.setEnabled(false);
        editor.delDiveButton.setEnabled(false);
        WidthManager.layoutPreferredWidth(new JComponent[] { newDiveButton, editor.editDiveButton, editor.delDiveButton });
        // Validation rules list, filled from the series' dive list rules and refreshed with
        // setList after each rule change.
        editor.rulesList = new ListComponent(series.getDiveListRules(), 20, null);
        editor.rulesList.setSelectAction(new RuleSelectListener());
        editor.rulesList.setName("userrules.validationRules");
        JScrollPane rulesListScroller = contentLayout.addComponent(editor.rulesList.createScrollPane(5), 7, 0);
        rulesListScroller.setMaximumSize(rulesListScroller.getPreferredSize());
        l = contentLayout.addComponent(new Label(editor.rulesList), 6, 0);
        l.setAlignmentX(0.5f);
        editor.rulesList.setToolTipText(RaltavioGUI.getString("userrules.validationRules.tooltip"));
        TableLayout.Group rulesButGrp = contentLayout.addGroup(layout.newGroup(1, 3), 8, 0);
        Button newRuleButton    = rulesButGrp.addComponent(new Button(new NewRuleAction()), 0, 0);
        editor.editRuleButton   = rulesButGrp.addComponent(new Button(new EditRuleAction()), 0, 1);
        editor.delRuleButton    = rulesButGrp.addComponent(new Button(new DeleteRuleAction()), 0, 2);
        editor.editRuleButton.setEnabled(false);
        editor.delRuleButton.setEnabled(false);
        WidthManager.layoutPreferredWidth(new JComponent[] { newRuleButton, editor.editRuleButton, editor.delRuleButton });
        // Default dives are edited in a separate dialog sized by the current number of rounds.
        contentLayout.addComponent(new Button(new EditDefaultDivesAction()), 9, 0);
        // Widens the components of this column to a common maximum width.
        WidthManager.layoutMaximumWidth(contentLayout, 0);

        // Dive copying and result carrying are only offered for series that are not final;
        // preliminary series also lack the copy-from-preliminary box.
        if (!series.isFinal()) {
            contentLayout = layout.addGroup(layout.newGroup(4, 2), 0, 2);
            contentLayout.setAlignmentX(0.0f);
            contentLayout.setAlignmentY(0.0f);
            editor.copyDivesCountField = contentLayout.addComponent(new IntField("userrules.copyDivesCount",
                    series.copyDivesCount != null ? series.copyDivesCount : 0, 0, series.getEventType().getMaxDives(),
                    1, new SeriesCopyDivesCountListener()), 0, 1);
            editor.copyDivesCountField.setToolTipText(RaltavioGUI.getString("userrules.copyDivesCount.tooltip"));
            contentLayout.addComponent(new Label(editor.copyDivesCountField), 0, 0);
            // The offset is stored 0-based but shown 1-based: a stored null or 0 shows as 1, and
            // SeriesCopyDivesOffsetListener subtracts 1 again.
            editor.copyDivesOffsetField = contentLayout.addComponent(new IntField("userrules.copyDivesOffset",
                    (series.copyDivesOffset != null ? series.copyDivesOffset : 0) + 1, 1, series.getEventType().getMaxDives(),
                    1, new SeriesCopyDivesOffsetListener()), 1, 1);
            editor.copyDivesOffsetField.setToolTipText(RaltavioGUI.getString("userrules.copyDivesOffset.tooltip"));
            contentLayout.addComponent(new Label(editor.copyDivesOffsetField), 1, 0);
            if (!series.isPreliminary()) {
                editor.copyDivesFromPrelField = contentLayout.addComponent(new CheckBox(series.copyDivesFromPrel != null ? series.copyDivesFromPrel : false,
                        new SeriesCopyFromPrelListener(), "userrules.copyFromPrel"), 2, 1);
                editor.copyDivesFromPrelField.setToolTipText(RaltavioGUI.getString("userrules.copyFromPrel.tooltip"));
                contentLayout.addComponent(new Label(editor.copyDivesFromPrelField), 2, 0);
            }
            editor.carryResultField = contentLayout.addComponent(new CheckBox(series.carryResult != null ? series.carryResult : false,
                    new SeriesCarryResultListener(), "userrules.carryResult"), 3, 1);
            editor.carryResultField.setToolTipText(RaltavioGUI.getString("userrules.carryResult.tooltip"));
            contentLayout.addComponent(new Label(editor.carryResultField), 3, 0);
        }
        
        // The panel was emptied and refilled while possibly visible, so Swing must recompute
        // layout and redraw it.
        editorPanel.revalidate();
        editorPanel.repaint();
    }

    /**
     * Reacts to a pick in the ruleset popup by opening the matching user ruleset.
     */
    private final class ChangeRulesetListener
        extends AbstractActionListener
    {
        @Override
        protected void internalActionPerformed(Object source)
        {
            // UserRuleset.getUserRuleset maps the chosen Ruleset back to the user ruleset that
            // owns it before it becomes current.
            Ruleset r = (Ruleset)((ValuePopupButton)source).getValue();
            setRuleset(UserRuleset.getUserRuleset(r));
        }
    }

    /**
     * Asks for a new ruleset in a dialog, adds it to the collection, saves at once and makes it
     * current.
     */
    private final class NewRulesetAction
        extends AbstractAction
    {
        NewRulesetAction()
        {
            super("userrules.action.newRuleset");
        }

        @Override
        protected void actionPerformed()
        {
            NewRulesetDialog d = new NewRulesetDialog(dcgui);
            UserRuleset r = d.newRuleset();
            // A null result means the dialog was cancelled, so nothing changes.
            if (r != null) {
                dcgui.getUserRulesets().addRuleset(r);
                // Busy state is cleared in finally so it is reset even if saving throws.
                try {
                    RaltavioGUI.setBusy(true);
                    dcgui.saveUserRulesets();
                }
                finally {
                    RaltavioGUI.setBusy(false);
                }
                // setRuleset saves again, then shows the new ruleset with its series, if any.
                setRuleset(r);
            }
        }
    }

    /**
     * Edits the current ruleset's name and author; on confirm it also restamps the date.
     */
    private final class EditRulesetAction
        extends AbstractAction
    {
        EditRulesetAction()
        {
            super("userrules.action.editRuleset");
        }

        @Override
        protected void actionPerformed()
        {
            if (ruleset == null) {
                return;
            }
            EditRulesetDialog d = new EditRulesetDialog();
            d.setRulesetName(ruleset.name);
            d.setAuthorName(ruleset.author);
            // The dialog returns false when cancelled, leaving the ruleset unchanged.
            if (d.editRuleset()) {
                ruleset.name = d.getRulesetName();
                ruleset.author = d.getAuthorName();
                ruleset.date = dateFormat.format(new Date());
                // Re-setting the same ruleset saves it and refreshes the selector and series list
                // so the new name shows.
                setRuleset(ruleset);
            }
        }
    }

    /**
     * Removes the current ruleset after the user confirms and clears the whole panel.
     */
    private final class DelRulesetAction
        extends AbstractAction
    {
        DelRulesetAction()
        {
            super("userrules.action.delRuleset");
        }

        @Override
        protected void actionPerformed()
        {
            UserRuleset r = ruleset;
            if (r == null) {
                return;
            }
            if (!RaltavioGUI.confirmDelete("dialog.delruleset.msg")) {
                return;
            }
            // After removal, setRuleset(null) clears the action bar and setSeries(null) also
            // clears the editor, which setRuleset(null) leaves as it is.
            dcgui.getUserRulesets().removeRuleset(r);
            setRuleset(null);
            setSeries(null);
        }
    }

    /**
     * Opens whichever series is now selected in the combo box, or clears the editor if nothing is
     * selected.
     */
    private final class ChangeSeriesListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            setSeries((Series)seriesSel.getSelectedItem());
        }
    }

    /**
     * Adds the series the dialog returns to the current ruleset and gives them a new id block
     * above every existing one.
     */
    private void doNewSeries(NewSeriesDialog d)
    {
        Series[] sa = d.newSeries();
        if (sa != null) {
            // The id bits from 16 upward act as a number; the largest one among existing series is
            // found so the new series get the next one.
            int maxId = 0;
            for (Series os : ruleset.getSeriesList()) {
                int id = os.id >> 16;
                if (id > maxId) {
                    maxId = id;
                }
            }
            for (Series s : sa) {
                // ORs maxId + 1 into the upper bits; for example, existing ids 0x10201 and 0x30401
                // give maxId 3, so each new series gets 0x40000 ORed in.
                s.id |= ((maxId + 1) << 16);
                // Every series added through this path also gets bit 0x1000 set.
                s.id |= 0x1000;
                ruleset.addSeries(s);
                ruleset.date = dateFormat.format(new Date());
                updateSeriesList();
                // The list is re-sorted after each add, then the new series is selected in the
                // combo box.
                seriesSel.setSelectedItem(s);
            }
        }
    }
    
    /**
     * Opens the new-series dialog seeded from the current series; the button is enabled only while
     * a series is shown.
     */
    private void copySeries()
    {
        doNewSeries(new NewSeriesDialog(series));
    }
    
    /**
     * Opens an empty new-series dialog; enabled once a ruleset is current.
     */
    private void newSeries()
    {
        doNewSeries(new NewSeriesDialog());
    }

    /**
     * Removes the current series after confirmation and opens whichever series the refreshed combo
     * box then selects.
     */
    private final class DelSeriesAction
        extends AbstractAction
    {
        DelSeriesAction()
        {
            super("userrules.action.delSeries");
        }

        @Override
        protected void actionPerformed()
        {
            Series s = series;
            if (s == null) {
                return;
            }
            if (!RaltavioGUI.confirmDelete("dialog.delseries.msg")) {
                return;
            }
            // The list is rebuilt before choosing what to show, so the removed series can no
            // longer be selected.
            ruleset.removeSeries(s);
            updateSeriesList();
            setSeries((Series)seriesSel.getSelectedItem());
        }
    }

    /**
     * Builds the combo text for a series: its name, plus a localized phase word when the series
     * belongs to a system.
     */
    private final class SeriesNameFormat
        implements ListCellFormat
    {
        @Override
        public Object formatCell(Object cell)
        {
            // The combo may hold a null entry, which shows as empty text.
            if (cell == null) {
                return "";
            }
            Series s = (Series)cell;
            String rv = s.name;
            // Phases 0, 2, 3, 4 and PHASE_FINAL get a suffix, for example a name plus ", " and the
            // preliminary word; any other phase shows the name alone.
            if (s.system != 0) {
                switch (s.phase) {
                case 0:
                    rv = rv + ", " + dcgui.getRaltavioString("rules.phase.preliminary");
                    break;
                case 2:
                    rv = rv + ", " + dcgui.getRaltavioString("rules.phase.semifinal");
                    break;
                case 3:
                    rv = rv +  ", " + dcgui.getRaltavioString("rules.phase.semifinal_a");
                    break;
                case 4:
                    rv = rv +  ", " + dcgui.getRaltavioString("rules.phase.semifinal_b");
                    break;
                case EventFormat.PHASE_FINAL:
                    rv = rv +  ", " + dcgui.getRaltavioString("rules.phase.final");
                    break;
                }
            }
            return rv;
        }
    }

    /**
     * Copies the name field into the series; a null reading from the field restores the stored
     * name into it.
     */
    private final class SeriesNameListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            String newName = editor.nameField.getText();
            if (newName == null) {
                editor.nameField.setText(series.name);
            }
            else {
                series.name = editor.nameField.getText();
            }
            // The date is restamped even when the field was reverted.
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Applies a new number of rounds unless it falls below the series' limited dive count.
     */
    private final class SeriesRoundsListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int newRounds = editor.roundsField.getIntValue();
            // Rejected values are undone in the field: with 4 limited dives, entering 3 shows the
            // stored rounds again and the series keeps it.
            if (newRounds < series.getLimitedDiveCount()) {
                editor.roundsField.updateValue(series.rounds);
                return;
            }
            series.rounds = newRounds;
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Writes the chosen gender into the low bits of Series.id: 1 men, 2 women, 3 mixed, 0 none.
     */
    private final class GenderListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            GenderItem h = (GenderItem)editor.genderField.getSelectedItem();
            int newGender;
            if (h == GenderItem.MIXED) {
                newGender = 3;
            }
            else if (h == GenderItem.MEN) {
                newGender = 1;
            }
            else if (h == GenderItem.WOMEN) {
                newGender = 2;
            }
            else {
                newGender = 0;
            }
            // Clearing with ~7 resets bits 1, 2 and 4 before the new value goes in; for example,
            // id 0x10205 with WOMEN becomes 0x10202.
            series.id = (series.id & ~7) | newGender;
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Writes the fixed height flag into Series.id and sets which height limits may be edited.
     */
    private final class SeriesHeightListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            HeightItem h = (HeightItem)editor.heightField.getSelectedItem();
            int newHeight;
            // A fixed 1 m or 3 m height disables both limit combos; platform or no fixed height
            // enables them.
            if (h == HeightItem.H1) {
                newHeight = 0x100;
                editor.maxHeightField.setEnabled(false);
                editor.minHeightField.setEnabled(false);
            }
            else if (h == HeightItem.H3) {
                newHeight = 0x200;
                editor.maxHeightField.setEnabled(false);
                editor.minHeightField.setEnabled(false);
            }
            else if (h == HeightItem.HP) {
                newHeight = 0x400;
                editor.maxHeightField.setEnabled(true);
                editor.minHeightField.setEnabled(true);
            }
            else {
                newHeight = 0;
                editor.maxHeightField.setEnabled(true);
                editor.minHeightField.setEnabled(true);
            }
            // Both limits are reset on every height change, so limits chosen for an earlier height
            // do not carry over.
            editor.maxHeightField.setSelectedItem(null);
            editor.minHeightField.setSelectedItem(null);
            // Clears the three height bits and sets the new one; for example, id 0x10201 with
            // platform becomes 0x10401.
            series.id = (series.id & ~0x700) | newHeight;
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Stores the chosen maximum height as DiveHeight text with a '.' separator, or null for no
     * limit; HeightLimitItem.parse reads it back.
     */
    private final class SeriesMaxHeightListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            HeightLimitItem i = (HeightLimitItem)editor.maxHeightField.getSelectedItem();
            if (i == null) {
                series.maxHeight = null;
            }
            else {
                series.maxHeight = i.h.toString('.');
            }
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Same mapping as the maximum height listener, written to series.minHeight.
     */
    private final class SeriesMinHeightListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            HeightLimitItem i = (HeightLimitItem)editor.minHeightField.getSelectedItem();
            if (i == null) {
                series.minHeight = null;
            }
            else {
                series.minHeight = i.h.toString('.');
            }
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Turns the field's 0 into null, meaning no minimum age; any other value is stored as is, so
     * 12 stays 12.
     */
    private final class SeriesMinAgeListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int v = editor.minAgeField.getIntValue();
            if (v == 0) {
                series.minAge = null;
            }
            else {
                series.minAge = v;
            }
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Turns the field's 0 into null, meaning no maximum age; any other value is stored as is.
     */
    private final class SeriesMaxAgeListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int v = editor.maxAgeField.getIntValue();
            if (v == 0) {
                series.maxAge = null;
            }
            else {
                series.maxAge = v;
            }
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Index 0 is the single-sum choice, index 1 the all-sum choice; only index 1 turns the flag
     * on.
     */
    private final class SeriesThreeSumModeListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int i = editor.threeSumModeField.getSelectedIndex();
            series.setThreeJudgesSumAll(i == 1);
            ruleset.date = dateFormat.format(new Date());
        }
    }    
    
    /**
     * Maps the combo index back to the one-judge mode, the reverse of the index chosen in
     * setSeries.
     */
    private final class SeriesOneSumModeListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int i = editor.oneSumModeField.getSelectedIndex();
            // Index 0 clears the mode; any index other than 0 and 1 falls into the last branch.
            if (i == 0) {
                series.oneJudgeMode = null;
            } else if (i == 1) {
                series.oneJudgeMode = Series.OneJudgeMode.MULTIPLY;
            } else {
                series.oneJudgeMode = Series.OneJudgeMode.NO_MULTIPLY;
            }
            ruleset.date = dateFormat.format(new Date());
        }
    }
    
    /**
     * Index 1 selects simple results, index 0 normal results.
     */
    private final class SeriesResultModeListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int i = editor.resultModeField.getSelectedIndex();
            series.setSimpleResults(i == 1);
            ruleset.date = dateFormat.format(new Date());
        }
    }
    
    /**
     * Copies the check box state straight into the series' DD bonus flag.
     */
    private final class SeriesDDBonusListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.setDDBonus(editor.ddBonusField.isSelected());
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * The field bounds the value from 0 to the event type's maximum dives before it is stored.
     */
    private final class SeriesDD20CountListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.setDD20Count(editor.dd20CountField.getIntValue());
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Controls of the series currently shown; null when no series is open, and replaced on each
     * setSeries, so listeners always reach the live controls.
     */
    private SeriesEditorFields editor;



    /**
     * Enables edit and delete for result classes only while a table row is selected; the edit and
     * delete actions depend on that.
     */
    private final class ResultClassSelectListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int sel = editor.rcTable.getSelectedRow();
            if (sel == -1) {
                editor.editRcButton.setEnabled(false);
                editor.delRcButton.setEnabled(false);
            }
            else {
                editor.editRcButton.setEnabled(true);
                editor.delRcButton.setEnabled(true);
            }
        }
    }

    /**
     * Asks for a name and result in a dialog and appends a new result class to the series.
     */
    private final class NewRcAction
        extends AbstractAction
    {
        NewRcAction()
        {
            super("userrules.action.newRc");
        }

        @Override
        protected void actionPerformed()
        {
            EditResultClassDialog dialog = new EditResultClassDialog();
            if (dialog.editResultClass()) {
                Series.ResultClass rc = new Series.ResultClass();
                rc.name = dialog.getResultClassName();
                rc.setResult(dialog.getResultClassResult());
                series.addResultClass(rc);
                // The table model reads the series directly, so it only needs to be told the data
                // changed.
                editor.rcTableModel.fireTableDataChanged();
                ruleset.date = dateFormat.format(new Date());
            }
        }
    }

    /**
     * Edits the result class in the selected row, which is looked up by the same index in
     * series.resultClasses.
     */
    private final class EditRcAction
        extends AbstractAction
    {
        EditRcAction()
        {
            super("userrules.action.editRc");
        }

        @Override
        protected void actionPerformed()
        {
            // Assumes table rows follow the order of series.resultClasses and a row is selected,
            // which the button's enabling ensures.
            Series.ResultClass rc =
                series.resultClasses.get(editor.rcTable.getSelectedRow());
            EditResultClassDialog dialog = new EditResultClassDialog();
            dialog.setResultClassName(rc.name);
            dialog.setResultClassResult(rc.getResult());
            if (dialog.editResultClass()) {
                rc.name = dialog.getResultClassName();
                rc.setResult(dialog.getResultClassResult());
                // Tells the series the class changed, after its name and result were overwritten
                // in place.
                series.resultClassChanged(rc);
                editor.rcTableModel.fireTableDataChanged();
                // Buttons are disabled after the refresh, so a row must be picked again before
                // another edit or delete.
                editor.editRcButton.setEnabled(false);
                editor.delRcButton.setEnabled(false);
                ruleset.date = dateFormat.format(new Date());
            }
        }
    }

    /**
     * Removes the result class in the selected row through the series and refreshes the table.
     */
    private final class DeleteRcAction
        extends AbstractAction
    {
        DeleteRcAction()
        {
            super("userrules.action.delRc");
        }

        @Override
        protected void actionPerformed()
        {
            Series.ResultClass rc =
                series.resultClasses.get(editor.rcTable.getSelectedRow());
            series.removeResultClass(rc);
            editor.rcTableModel.fireTableDataChanged();
            editor.editRcButton.setEnabled(false);
            editor.delRcButton.setEnabled(false);
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Enables edit and delete for dives only while a dive row is selected.
     */
    private final class DiveSelectListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int sel = editor.diveTable.getSelectedRow();
            if (sel == -1) {
                editor.editDiveButton.setEnabled(false);
                editor.delDiveButton.setEnabled(false);
            }
            else {
                editor.editDiveButton.setEnabled(true);
                editor.delDiveButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds a new dive from the dialog and appends it to the series.
     */
    private final class NewDiveAction
        extends AbstractAction
    {
        NewDiveAction()
        {
            super("userrules.action.newDive");
        }

        @Override
        protected void actionPerformed()
        {
            EditDiveDialog dialog = new EditDiveDialog();
            if (dialog.editDive()) {
                Series.Dive dive = new Series.Dive();
                // The dive number is stored in upper case, so a lowercase letter suffix is
                // normalized.
                dive.dive = dialog.getDiveNumber().toUpperCase();
                dive.name = dialog.getDiveName();
                DD dd = dialog.getDD1();
                // Each height's DD is stored as text with a '.' separator, or null where the
                // dialog left that height empty; the same applies to every height below.
                dive.dd1 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD3();
                dive.dd3 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD5();
                dive.dd5 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD7();
                dive.dd7 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD10();
                dive.dd10 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD12();
                dive.dd12 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD15();
                dive.dd15 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD20();
                dive.dd20 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD27();
                dive.dd27 = (dd == null ? null : dd.toString('.'));
                series.addDive(dive);
                editor.diveTableModel.fireTableDataChanged();
                ruleset.date = dateFormat.format(new Date());
            }
        }
    }

    /**
     * Edits the dive in the selected row: loads its fields into the dialog and writes them back on
     * confirm.
     */
    private final class EditDiveAction
        extends AbstractAction
    {
        EditDiveAction()
        {
            super("userrules.action.editDive");
        }

        @Override
        protected void actionPerformed()
        {
            // Row index maps directly into series.dives, as the table model reads that list.
            Series.Dive dive =
                series.dives.get(editor.diveTable.getSelectedRow());
            EditDiveDialog dialog = new EditDiveDialog();
            dialog.setDiveNumber(dive.dive);
            dialog.setDiveName(dive.name);
            // Stored DD text is parsed back with DD.valueOf for each height before the dialog
            // opens.
            dialog.setDD1(DD.valueOf(dive.dd1));
            dialog.setDD3(DD.valueOf(dive.dd3));
            dialog.setDD5(DD.valueOf(dive.dd5));
            dialog.setDD7(DD.valueOf(dive.dd7));
            dialog.setDD10(DD.valueOf(dive.dd10));
            dialog.setDD12(DD.valueOf(dive.dd12));
            dialog.setDD15(DD.valueOf(dive.dd15));
            dialog.setDD20(DD.valueOf(dive.dd20));
            dialog.setDD27(DD.valueOf(dive.dd27));
            if (dialog.editDive()) {
                dive.dive = dialog.getDiveNumber().toUpperCase();
                dive.name = dialog.getDiveName();
                DD dd = dialog.getDD1();
                dive.dd1 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD3();
                dive.dd3 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD5();
                dive.dd5 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD7();
                dive.dd7 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD10();
                dive.dd10 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD12();
                dive.dd12 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD15();
                dive.dd15 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD20();
                dive.dd20 = (dd == null ? null : dd.toString('.'));
                dd = dialog.getDD27();
                dive.dd27 = (dd == null ? null : dd.toString('.'));
                editor.diveTableModel.fireTableDataChanged();
                editor.editDiveButton.setEnabled(false);
                editor.delDiveButton.setEnabled(false);
                ruleset.date = dateFormat.format(new Date());
            }
        }
    }

    /**
     * Deletes the selected dive by taking it from the list and removing it by object.
     */
    private final class DeleteDiveAction
        extends AbstractAction
    {
        DeleteDiveAction()
        {
            super("userrules.action.delDive");
        }

        @Override
        protected void actionPerformed()
        {
            Series.Dive dive =
                series.dives.get(editor.diveTable.getSelectedRow());
            series.dives.remove(dive);
            editor.diveTableModel.fireTableDataChanged();
            editor.editDiveButton.setEnabled(false);
            editor.delDiveButton.setEnabled(false);
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Stores the check box state as a Boolean; the box only exists for series that are not final.
     */
    private final class SeriesCarryResultListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.carryResult = editor.carryResultField.isSelected();
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Only reachable for series that are neither final nor preliminary, the only case where this
     * box is created.
     */
    private final class SeriesCopyFromPrelListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.copyDivesFromPrel = editor.copyDivesFromPrelField.isSelected();
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Stores the field's value as the number of dives to copy.
     */
    private final class SeriesCopyDivesCountListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.copyDivesCount = editor.copyDivesCountField.getValue();
            ruleset.date = dateFormat.format(new Date());
        }
    }
    
    /**
     * Converts the 1-based field back to the 0-based offset: showing 3 stores 2.
     */
    private final class SeriesCopyDivesOffsetListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.copyDivesOffset = editor.copyDivesOffsetField.getIntValue() - 1;
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Stores the selected index as the duplicate dive mode, matching how setSeries picks the
     * initial entry.
     */
    private final class SeriesDupDiveModeListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.dupDiveMode = editor.dupDiveModeField.getSelectedIndex();
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Applies the limited dive count, then shows series.rounds again so the rounds field matches
     * the series after the setter runs.
     */
    private final class SeriesLimitedCountListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.setLimitedDiveCount(editor.limitedDivesField.getIntValue());
            editor.roundsField.updateValue(series.rounds);
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Parses the DD limit text; on empty or unparsable text the series is left alone and the field
     * keeps focus.
     */
    private final class SeriesDDLimitListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            String v = editor.ddLimitField.getText();
            DD ddLimit = null;
            if (v == null) {
                editor.ddLimitField.requestFocus(); // TODO error message? oder in Feld signalisieren?
                return;
            } else {
                try {
                    // DD.valueOf signals bad text with IllegalArgumentException, which is caught
                    // so the listener just returns.
                    ddLimit = DD.valueOf(v);
                } catch (IllegalArgumentException ex) {
                    editor.ddLimitField.requestFocus(); // TODO error message? oder in Feld signalisieren?
                    return;
                }
            }
            series.setDDLimit(ddLimit);
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Stores the count as a number, including 0, unlike the age listeners which turn 0 into null.
     */
    private final class SeriesReqGrpListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.requiredGroups = editor.requiredGroupsField.getIntValue();
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Same as the required groups listener, for groups of limited dives.
     */
    private final class SeriesReqLimGrpListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.requiredLimitedGroups = editor.requiredLimitedGroupsField.getIntValue();
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Same as the required groups listener, for groups of unlimited dives.
     */
    private final class SeriesReqUnlimGrpListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.requiredUnlimitedGroups = editor.requiredUnlimitedGroupsField.getIntValue();
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Enables edit and delete for validation rules only while a list entry is selected.
     */
    private final class RuleSelectListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            int sel = editor.rulesList.getSelectedIndex();
            if (sel == -1) {
                editor.editRuleButton.setEnabled(false);
                editor.delRuleButton.setEnabled(false);
            }
            else {
                editor.editRuleButton.setEnabled(true);
                editor.delRuleButton.setEnabled(true);
            }
        }
    }

    /**
     * Adds a validation rule from the dialog's expression and description, then reloads the list.
     */
    private final class NewRuleAction
        extends AbstractAction
    {
        NewRuleAction()
        {
            super("userrules.action.newValidationRule");
        }

        @Override
        protected void actionPerformed()
        {
            EditValidationRuleDialog dialog = new EditValidationRuleDialog();
            if (dialog.editValidationRule()) {
                series.addDiveListRule(dialog.getExpr(), dialog.getDescr());
                ruleset.date = dateFormat.format(new Date());
                // The list is given the series' rules again so the new rule shows; the selection
                // is then treated as gone.
                editor.rulesList.setList(series.getDiveListRules());
                editor.editRuleButton.setEnabled(false);
                editor.delRuleButton.setEnabled(false);
                ruleset.date = dateFormat.format(new Date());
            }
        }
    }

    /**
     * Edits the selected validation rule in place, found by its list index.
     */
    private final class EditRuleAction
        extends AbstractAction
    {
        EditRuleAction()
        {
            super("userrules.action.editValidationRule");
        }

        @Override
        protected void actionPerformed()
        {
            Series.DiveListRule dlr = series.getDiveListRules().get(editor.rulesList.getSelectedIndex());
            EditValidationRuleDialog dialog = new EditValidationRuleDialog();
            dialog.setExpr(dlr.expression);
            dialog.setDescr(dlr.description);
            if (dialog.editValidationRule()) {
                dlr.expression = dialog.getExpr();
                dlr.description = dialog.getDescr();
                // Clearing the parsed form makes the new expression get parsed again instead of
                // reusing the old parse.
                dlr.parsedExpr = null;
                editor.rulesList.setList(series.getDiveListRules());
                editor.editRuleButton.setEnabled(false);
                editor.delRuleButton.setEnabled(false);
                ruleset.date = dateFormat.format(new Date());
            }
        }
    }

    /**
     * Removes the selected validation rule from the series and reloads the list.
     */
    private final class DeleteRuleAction
        extends AbstractAction
    {
        DeleteRuleAction()
        {
            super("userrules.action.delValidationRule");
        }

        @Override
        protected void actionPerformed()
        {
            Series.DiveListRule dlr = series.getDiveListRules().get(editor.rulesList.getSelectedIndex());
            series.removeDiveListRule(dlr);
            editor.rulesList.setList(series.getDiveListRules());
            editor.editRuleButton.setEnabled(false);
            editor.delRuleButton.setEnabled(false);
            ruleset.date = dateFormat.format(new Date());
        }
    }

    /**
     * Edits one default dive and height per round in a dialog sized to the current rounds.
     */
    private final class EditDefaultDivesAction
        extends AbstractAction
    {
        EditDefaultDivesAction()
        {
            super("userrules.action.editDefaultDives");
        }

        @Override
        protected void actionPerformed()
        {
            // With no rounds there is no position to edit, so the dialog is not opened.
            if (series.rounds < 1) {
                return;
            }
            DefaultDivesDialog dialog = new DefaultDivesDialog(series.rounds);
            
            if (series.defaultDives != null) {                
                for (Series.DefaultDive dd : series.defaultDives) {
                    // Only stored defaults inside the current rounds are loaded: with 5 rounds, an
                    // entry at position 6 is skipped.
                    if (dd.pos < series.rounds) {
                        dialog.setDive(dd.pos, dd.dive);
                        dialog.setHeight(dd.pos, dd.height);
                    }
                }
            }
            if (dialog.editDefaultDives()) {
                // On confirm every position from 0 to rounds - 1 is written back, including ones
                // the dialog left empty.
                for (int i = 0; i < series.rounds; i++) {
                    series.setDefaultDive(i, dialog.getDive(i), dialog.getHeight(i));
                }
                ruleset.date = dateFormat.format(new Date());
            }
        }
    }    

    /**
     * Copies the field text into the series' results link id.
     */
    private final class ResultsLinkIdListener
        extends AbstractActionListener
    {
        @Override
        protected void actionPerformed()
        {
            series.resultsLinkId = editor.resultsLinkField.getText();
            ruleset.date = dateFormat.format(new Date());
        }
    }    
}
