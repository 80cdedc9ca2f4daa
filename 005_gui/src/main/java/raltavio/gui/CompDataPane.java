/*
 * Builds the competition-data tab from two titled panels. The basic panel holds text and date
 * fields. The rules panel holds two ruleset pickers and a maximum-height combo box. Every editable
 * control reports to a ChangeCompAction subclass, so each edit follows one path: write the
 * control's value into the current Competition, store it through the competition controller, then
 * commit. The read-only live and browser address fields are derived from the web id by
 * updateWebAddresses, both at construction and after each web id edit. The file field is refreshed
 * by updateFile.
 */
package raltavio.gui;

import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.Ruleset;
import raltavio.raltavio.data.Competition;
import raltavio.swing.ComboBox;
import raltavio.swing.DateField;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.ValuePopupButton;
import raltavio.swing.WidthManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URLEncoder;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class CompDataPane extends JPanel {
  /**
   * Wraps each DiveHeight so the combo box shows a localized label through toString, while a
   * selection still yields its DiveHeight in h.
   */
  private enum MaxHeight {
    H1(DiveHeight.HEIGHT_1), H3(DiveHeight.HEIGHT_3), H5(DiveHeight.HEIGHT_5), H7(
        DiveHeight.HEIGHT_7), H10(DiveHeight.HEIGHT_10), H12(
        DiveHeight.HEIGHT_12), H15(DiveHeight.HEIGHT_15), H20(
        DiveHeight.HEIGHT_20), H27(DiveHeight.HEIGHT_27);
    final DiveHeight h;

    MaxHeight(DiveHeight h) {
      this.h = h;
    }

    /**
     * Each constant has its own resource key, so H10 shows the text for height.10m; the default
     * branch is reached only by a constant that has no case.
     */
    @Override
    public String toString() {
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
      default:
        throw new IllegalStateException();
      }
    }

    /**
     * Preselects the combo box from the competition's high board. It overloads the generated
     * valueOf(String) and throws IllegalArgumentException, carrying the height's name, for any
     * DiveHeight not listed.
     */
    public static MaxHeight valueOf(DiveHeight h) {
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
      default:
        throw new IllegalArgumentException(h.name());
      }
    }
  }

  private final PanelHost host;
  private final CompetitionGUICtrl cgc;
  private final TextField liveAddrField;
  private final TextField browserAddrField;
  private final TextField fileField;

  /**
   * Rows 0 to 8 of the basic panel are used, matching the 9 given to its TableLayout, with labels
   * in column 0 and fields in column 1; the rules panel likewise uses rows 0 to 2.
   */
  CompDataPane(PanelHost host, final CompetitionGUICtrl cgc) {
    this.host = host;
    this.cgc = cgc;
    TableLayout layout = new TableLayout(this, 1, 1);
    TableLayout.Group grp = layout.addGroup(layout.newGroup(2, 1), 0, 0);

    Competition comp = cgc.getCompetition();

    RaltavioGUI dcgui = cgc.getDCGUI();
    JPanel basicProps = new JPanel();
    TableLayout bpLayout = new TableLayout(basicProps, 9, 2);
    basicProps
        .setBorder(new TitledBorder(RaltavioGUI.getString("compdata.basic.label")));
    grp.addComponent(basicProps);
    TextField nameField = (TextField) bpLayout.addComponent(new TextField(
        "compdata.title", comp.getName(), 30, 100, new NameListener()), 0, 1);
    bpLayout.addComponent(new Label(nameField), 0, 0);
    TextField placeField = (TextField) bpLayout.addComponent(new TextField(
        "compdata.place", comp.getPlace(), 30, 100, new PlaceListener()), 1, 1);
    bpLayout.addComponent(new Label(placeField), 1, 0);
    TextField refField = (TextField) bpLayout.addComponent(new TextField(
        "compdata.manager", comp.getReferee(), 30, 100, new RefereeListener()), 2, 1);
    bpLayout.addComponent(new Label(refField), 2, 0);
    // A competition with a legacy date shows it as read-only text in row 3 and leaves row 4 empty;
    // otherwise start and end date fields fill rows 3 and 4.
    if (comp.getLegacyDate() != null) {
      TextField dateField = (TextField) bpLayout.addComponent(new TextField(
          "compdata.date", comp.getLegacyDate(), 30, 100, null), 3, 1);
      dateField.setEditable(false);
      bpLayout.addComponent(new Label(dateField), 3, 0);
    } else {
      DateField sdField = (DateField) bpLayout.addComponent(new DateField(
          "compdata.start_date", comp.getStartDate(), new StartDateListener(),
          dcgui.getFormatLocale()), 3, 1);
      bpLayout.addComponent(new Label(sdField), 3, 0);
      DateField edField = (DateField) bpLayout.addComponent(new DateField(
          "compdata.end_date", comp.getEndDate(), new EndDateListener(),
          dcgui.getFormatLocale()), 4, 1);
      bpLayout.addComponent(new Label(edField), 4, 0);
    }

    TextField webIdField = (TextField) bpLayout
        .addComponent(
            new TextField("compdata.webid", comp.getWebId(), 30, 100, new WebIdListener()), 5, 1);
    webIdField.setToolTipText(RaltavioGUI.getString("compdata.webid.tooltip"));
    bpLayout.addComponent(new Label(webIdField), 5, 0);

    // These address fields have no listener and are filled only by updateWebAddresses, so they
    // must exist before the call below.
    liveAddrField = (TextField) bpLayout.addComponent(
        new TextField("compdata.liveaddr", "", 30, 0, null), 6, 1);
    liveAddrField.setEditable(false);
    bpLayout.addComponent(new Label(liveAddrField), 6, 0);

    browserAddrField = (TextField) bpLayout.addComponent(new TextField(
        "compdata.browseraddr", "", 30, 0, null), 7, 1);
    browserAddrField.setEditable(false);
    bpLayout.addComponent(new Label(browserAddrField), 7, 0);

    updateWebAddresses(comp.getWebId());

    // When the controller has no file the field shows empty text; updateFile applies the same rule
    // later.
    String fileName;
    if (cgc.getFile() != null) {
      fileName = cgc.getFile().getPath();
    } else {
      fileName = "";
    }
    fileField = (TextField) bpLayout.addComponent(new TextField(
        "compdata.file", fileName, 30, 0, null), 8, 1);
    fileField.setEditable(false);
    bpLayout.addComponent(new Label(fileField), 8, 0);

    JPanel ruleProps = new JPanel();
    TableLayout rLayout = new TableLayout(ruleProps, 3, 2);
    ruleProps.setBorder(new TitledBorder(RaltavioGUI
        .getString("compdata.rules.label")));
    grp.addComponent(ruleProps);
    // The button shows the current ruleset resolved through the GUI's series rules, gets its
    // choices from RulesetPopupFactory and reports the pick to ChangeRulesListener; the team-score
    // button below works the same way.
    ValuePopupButton rulesetSel = (ValuePopupButton) rLayout.addComponent(
        new ValuePopupButton("compdata.def_rules", cgc.getDCGUI().getSeriesRules(
            comp.getRuleset(), cgc), 20, new RulesetPopupFactory(),
            new ChangeRulesListener(), RulesetFormat.INSTANCE), 0, 1);
    rLayout.addComponent(new Label(rulesetSel), 0, 0);
    ValuePopupButton tsRulesetSel = (ValuePopupButton) rLayout.addComponent(
        new ValuePopupButton("compdata.def_ts_rules", cgc.getDCGUI()
            .getTeamScoreRules(comp.getTsRuleset()), 20,
            new TSRulesetPopupFactory(), new ChangeTSRulesListener(),
            RulesetFormat.INSTANCE), 1, 1);
    rLayout.addComponent(new Label(tsRulesetSel), 1, 0);
    ComboBox maxHeight = (ComboBox) rLayout.addComponent(new ComboBox(
        "compdata.max_height", MaxHeight.values(),
        MaxHeight.valueOf(comp.getHighBoard()), new ChangeMaxHeightListener()),
        2, 1);
    rLayout.addComponent(new Label(maxHeight), 2, 0);

    WidthManager.layoutPreferredWidth(new JComponent[] { ruleProps, basicProps });

    grp.setAlignmentX(Component.LEFT_ALIGNMENT);
    grp.setAlignmentY(Component.TOP_ALIGNMENT);
  }

  /**
   * Refreshes the read-only file field from the controller after the pane was built; a null file
   * becomes empty text.
   */
  void updateFile() {
    String fileName;
    if (cgc.getFile() != null) {
      fileName = cgc.getFile().getPath();
    } else {
      fileName = "";
    }

    fileField.setText(fileName);
  }

  /**
   * Subclasses only copy the event source's value into the competition. The destroyed check makes
   * late events do nothing, and store runs before commit so the commit includes the change.
   */
  private abstract class ChangeCompAction implements ActionListener {
    abstract void change(Competition comp, Object source);

    @Override
    public void actionPerformed(ActionEvent event) {
      if (cgc.isDestroyed()) {
        return;
      }
      Competition comp = cgc.getCompetition();

      change(comp, event.getSource());
      cgc.getCompetitionCtrl().store(comp);
      cgc.commit();
    }
  }

  /**
   * Each listener casts the event source to the control type it is attached to, so attaching it to
   * another kind of control fails with ClassCastException.
   */
  private final class NameListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      comp.setName(((TextField) source).getText());
    }
  }

  private final class PlaceListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      comp.setPlace(((TextField) source).getText());
    }
  }

  private final class RefereeListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      comp.setReferee(((TextField) source).getText());
    }
  }

  private final class StartDateListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      comp.setStartDate(((DateField) source).getDate());
    }
  }

  private final class EndDateListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      comp.setEndDate(((DateField) source).getDate());
    }
  }

  /**
   * Builds a new selection pane on every popup, listing this controller's series rulesets and
   * passing the competition's current ruleset.
   */
  private final class RulesetPopupFactory implements PopupPaneFactory {
    @Override
    public RuleSelPane createPopupPane() {
      return new RuleSelPane(cgc.getDCGUI(), cgc.getDCGUI()
          .getSeriesRulesets(cgc), cgc.getCompetition().getRuleset());
    }
  }

  /**
   * A ruleset whose name starts with user: is first added to the competition controller from the
   * GUI controller's user ruleset of that name; only the name is then stored in the competition.
   */
  private final class ChangeRulesListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      Ruleset r = (Ruleset) ((ValuePopupButton) source).getValue();
      if (r.getRulesetName().startsWith("user:")) {
        cgc.getCompetitionCtrl().addUserRuleset(
            cgc.getUserRuleset(r.getRulesetName()), false);
      }
      comp.setRuleset(r.getRulesetName());
    }
  }

  private final class TSRulesetPopupFactory implements PopupPaneFactory {
    @Override
    public RuleSelPane createPopupPane() {
      return new RuleSelPane(cgc.getDCGUI(), cgc.getDCGUI().getTeamscoreRulesets(), cgc
          .getCompetition().getTsRuleset());
    }
  }

  private final class ChangeTSRulesListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      comp
          .setTsRuleset(((Ruleset) ((ValuePopupButton) source).getValue())
              .getRulesetName());
    }
  }

  /**
   * The combo box holds MaxHeight values, so the selected item is unwrapped to its DiveHeight
   * before storing.
   */
  private final class ChangeMaxHeightListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      comp.setHighBoard(((MaxHeight) ((JComboBox) source).getSelectedItem()).h);
    }
  }

  /**
   * A null or empty id clears both fields. Otherwise the encoded id is appended to a fixed base
   * path, with /live added for the live address. Tooltips are set after either branch, so they
   * match the field text.
   */
  void updateWebAddresses(String text) {
    if (text == null || text.isEmpty()) {
      liveAddrField.setText("");
      browserAddrField.setText("");
    } else {
      String addr;
      try {
        // URLEncoder.encode with a charset name declares UnsupportedEncodingException, which is an
        // IOException; returning early leaves the fields and tooltips as they were.
        addr = URLEncoder.encode(text, "UTF-8");
      } catch (IOException ex) {
        // UTF-8 is required for every Java platform.
        return;
      }

      // URLEncoder turns spaces into plus signs and a literal plus into %2B, so only spaces become
      // %20: Spring Open gives Spring+Open, then Spring%20Open.
      addr = addr.replace("+", "%20");
      liveAddrField.setText("http://results.example/competitions/" + addr
          + "/live");
      browserAddrField.setText("http://results.example/competitions/" + addr);
      liveAddrField.setCaretPosition(0);
      browserAddrField.setCaretPosition(0);
    }

    liveAddrField.setToolTipText(liveAddrField.getText());
    browserAddrField.setToolTipText(browserAddrField.getText());
  }

  /**
   * Each slash, backslash, question mark, ampersand, colon, quote mark and percent becomes an
   * underscore, so a/b?c is stored as a_b_c. The cleaned text is written back to the field, and a
   * null text is stored as it is, which clears the addresses.
   */
  private final class WebIdListener extends ChangeCompAction {
    @Override
    void change(Competition comp, Object source) {
      String text = ((TextField) source).getText();
      if (text != null) {
        // Replace characters not allowed in URIs
        text = text.replace("/", "_").replace("\\", "_").replace("?", "_")
            .replace("&", "_").replace(":", "_").replace("\"", "_").replace("'", "_")
            .replace("%", "_");
        ((TextField) source).setText(text);
      }

      comp.setWebId(text);
      updateWebAddresses(text);
    }
  }
}
