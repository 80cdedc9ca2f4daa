/*
 * Swing editor pane for one diver's entry in one event. The upper panel shows the event, one to
 * four participants, a status line, start number, start points, result, rank, outcome check boxes
 * and event-specific properties; the lower panel is a grid of dives whose columns depend on
 * whether the event is synchro, team or individual. Each edit goes through an inner action class
 * that calls DiverCtrl or DiveCtrl, commits the competition, replaces the held diver with the
 * returned instance and refreshes the title or the affected fields. Edits raise the checkDiver or
 * checkDiveList flags, so closePane validates the diver or the selected dive list before the pane
 * may close.
 */
package raltavio.gui;

import raltavio.StringUtils;
import raltavio.raltavio.AlreadyEnteredException;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiveHeight;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.InvalidInputException;
import raltavio.raltavio.Property;
import raltavio.raltavio.SeriesRules;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.DiveList;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.SyncroDive;
import raltavio.swing.CheckBox;
import raltavio.swing.ComboBox;
import raltavio.swing.GaplessLayoutStyle;
import raltavio.swing.IntField;
import raltavio.swing.PopupPaneFactory;
import raltavio.swing.TableLayout;
import raltavio.swing.TextDisplay;
import raltavio.swing.TextField;
import raltavio.swing.ValuePopupButton;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.EntityChangedEvent;
import raltavio.ui.event.EntityDeletedEvent;
import raltavio.ui.event.EventPropsChangedEvent;
import raltavio.ui.event.PtcpnsChangedEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Implements CloseablePane so the host can ask it to close, and the listener interfaces so
 * competition-wide changes to this diver, its event or the participants reach the open editor;
 * PrintSettingsSource and ActionHostPane supply the print source and the toolbar actions.
 */
public class DiverProps
  extends JPanel
  implements CloseablePane,
  EntityDeleteListener, CompChangeListener, EntityChangeListener,
  PrintSettingsSource, ActionHostPane
{
  /**
   * Starts true, so closing a freshly opened pane validates the diver once. It is set again by
   * participant and dive edits on the diver's own list, and cleared by canClose before the check
   * runs.
   */
  private boolean checkDiver = true;
  /**
   * Set by dive edits made while another dive list is selected; canClose validates that list only
   * while this flag is set.
   */
  private boolean checkDiveList;
  /**
   * The dive list type last switched to. DiveListListener updates it only after validating the
   * list being left, so during that check it still names the old list. Copy and paste use it to
   * pick their list.
   */
  private SeriesRules.DiveListType curDiveListType;

  private final CompetitionGUICtrl comp;
  private final PanelHost host;
  private final DiverCtrl dc;
  private final DiveCtrl dic;
  private final EventCtrl ec;

  /**
   * Replaced by the instance each controller call returns, so compare it by primary key (isDiver),
   * never by identity.
   */
  private Diver diver;
  private Event event;
  /**
   * Number of dive rows, taken from the event type's maximum. It is also the offset from a
   * first-partner field to its synchro-partner field in diveFields, heightFields and boardFields.
   */
  private final int ndives;

  private final TextDisplay eventDisp;
  /**
   * One participant button per diver slot: slot 0 always exists; slots 1 to 3 are null unless the
   * event needs that many divers.
   */
  private final ValuePopupButton ptcpn1Sel;
  private final ValuePopupButton ptcpn2Sel;
  private final ValuePopupButton ptcpn3Sel;
  private final ValuePopupButton ptcpn4Sel;
  private final JLabel statusLabel;
  private final NumberField startPoints;
  private final CheckBox outsiderButton;
  private final CheckBox abortedButton;
  private final CheckBox disqButton;
  private final CheckBox qualButton;
  private final TextField startNum;
  private final TextField resultField;
  private final TextField rankField;
  private final ComboBox diveListChoice;
  /**
   * Indexed by zero-based dive number. In synchro events these hold 2 * ndives entries: index i is
   * the first partner's field for dive i and index i + ndives the second partner's, e.g. with 6
   * dives, dive 3's partner fields sit at index 8.
   */
  private final TextField[] diveFields;
  private final TextField[] heightFields;
  /**
   * Always ndives long, one DD field per dive row, also in synchro events where both partners
   * share one DD.
   */
  private final TextField[] ddFields;
  /**
   * Created only for synchro events (same layout as diveFields); null otherwise.
   */
  private final ComboBox[] boardFields;
  /**
   * Created only for team events that are not synchro; null otherwise.
   */
  private final ComboBox[] divePtcpnFields;
  private final JPanel diverPropsPanel;

  /**
   * Filled at the end of the constructor with the five toolbar actions; getPaneActions returns
   * this same list.
   */
  private final List<Action> actions = new ArrayList<Action>(5);

  @Override
  public List<Action> getPaneActions() {
    return actions;
  }

  /**
   * Builds the whole pane in one pass: the properties panel first, then the dives grid, then
   * registers listeners, validates an invalid diver and creates the actions. Listeners are
   * registered only after every field exists, because a notification handler touches the fields.
   */
  DiverProps(final PanelHost host, final CompetitionGUICtrl comp, final Event event, final Diver diver) {
    this.host = host;
    this.comp = comp;
    this.diver = diver;
    this.event = event;

    dc = comp.getDiverCtrl();
    dic = comp.getDiveCtrl();
    ec = comp.getEventCtrl();

    // Synchro is tested before team, so a synchro event always gets two diver slots even if it is
    // also a team event.
    final boolean syncro = event.isSyncro();

    final int divercount;
    if (syncro) {
      divercount = 2;
    } else {
      if (event.isTeamEvent()) {
        divercount = 4;
      } else {
        divercount = 1;
      }
    }

    // The root layout has a single cell holding a 1 x 2 group: the properties panel in column 0
    // and the dives panel in column 1.
    final TableLayout layout1 = new TableLayout(this, 1, 1);
    final TableLayout.Group root2Group = layout1.addGroup(layout1.newGroup(1, 2), 0, 0);
    root2Group.
      setAlignmentX(0);
    root2Group.
      setAlignmentY(0);

    final JPanel propsPanel = new JPanel();
    propsPanel.
      setAlignmentX(0);
    propsPanel.
      setAlignmentY(0);
    propsPanel.setBorder(new TitledBorder(RaltavioGUI.getString("diverprops.label")));
    root2Group.
      addComponent(propsPanel, 0, 0);

    final TableLayout propsLayout = new TableLayout(propsPanel, 3, 1);
    // Rows of the top group: 0 event, 1..divercount participants, then status, start number, start
    // points, result and rank, giving 6 + divercount rows (7 for an individual event, 10 for a
    // team event).
    final TableLayout.Group propsTop = propsLayout.addGroup(propsLayout.newGroup(6 + divercount, 2), 0, 0);

    eventDisp =
      (TextDisplay)propsTop.addComponent(new TextDisplay("diverprops.event", event.getName(ec), 25), 0, 1);
    propsTop.
      addComponent(new Label(eventDisp), 0, 0);
    eventDisp.
      setClickListener(new EventOpenListener());

    // Every participant button shares one name format and, for slots 1 to 3, the click listener
    // created for slot 0, so clicking any name opens that participant's editor.
    final PtcpnNameFormat ptcpnNameFormat = new PtcpnNameFormat(comp.getNameFormat());
    ptcpn1Sel =
      (ValuePopupButton)propsTop.
      addComponent(
      new ValuePopupButton((divercount > 1 ? "diverprops.diver1" : "diverprops.diver"), dc
      .getParticipant(diver), 25, new PtcpnPopupFactory(0), new PtcpnListener(0), ptcpnNameFormat), 1, 1);
    propsTop.addComponent(new Label(ptcpn1Sel), 1, 0);
    ptcpn1Sel.
      setClickListener(new PtcpnOpenListener());
    if (divercount > 1) {
      ptcpn2Sel =
        (ValuePopupButton)propsTop.
        addComponent(
        new ValuePopupButton("diverprops.diver2", dc.getParticipant(diver, 1), 25,
                             new PtcpnPopupFactory(1), new PtcpnListener(1), ptcpnNameFormat), 2, 1);
      propsTop.addComponent(new Label(ptcpn2Sel), 2, 0);
      ptcpn2Sel.
        setClickListener(ptcpn1Sel.getClickListener());
    } else {
      ptcpn2Sel = null;
    }
    if (divercount > 2) {
      ptcpn3Sel =
        (ValuePopupButton)propsTop.
        addComponent(
        new ValuePopupButton("diverprops.diver3", dc.getParticipant(diver, 2), 25,
                             new PtcpnPopupFactory(2), new PtcpnListener(2), ptcpnNameFormat), 3, 1);
      propsTop.addComponent(new Label(ptcpn3Sel), 3, 0);
      ptcpn3Sel.
        setClickListener(ptcpn1Sel.getClickListener());
    } else {
      ptcpn3Sel = null;
    }
    if (divercount > 3) {
      ptcpn4Sel =
        (ValuePopupButton)propsTop.
        addComponent(
        new ValuePopupButton("diverprops.diver4", dc.getParticipant(diver, 3), 25,
                             new PtcpnPopupFactory(3), new PtcpnListener(3), ptcpnNameFormat), 4, 1);
      propsTop.addComponent(new Label(ptcpn4Sel), 4, 0);
      ptcpn4Sel.
        setClickListener(ptcpn1Sel.getClickListener());
    } else {
      ptcpn4Sel = null;
    }

    // The status row has no label. It starts with a single space, so it gets a text height, and
    // its width is pinned to the participant button's width, so a long status message does not
    // widen the column.
    statusLabel = (JLabel)propsTop.addComponent(new JLabel(" "), 1 + divercount, 1);
    statusLabel.
      setForeground(Color.RED);
    statusLabel.
      setPreferredSize(new Dimension(ptcpn1Sel.getPreferredSize().width, statusLabel.getPreferredSize().height));

    // Start number, result and rank are display-only; entityChanged refreshes them when the diver
    // changes elsewhere.
    startNum =
      (TextField)propsTop.
      addComponent(
      new TextField("diverprops.start_number", Integer.toString(diver.getPosition()), 8, 0, null), 2 + divercount, 1);
    propsTop.addComponent(new Label(startNum), 2 + divercount, 0);
    startNum.
      setEnabled(false);

    startPoints =
      (NumberField)propsTop.
      addComponent(new NumberField("diverprops.start_points", diver.getStartPoints(), new StartPointsListener()),
                   3 + divercount, 1);
    propsTop.addComponent(new Label(startPoints), 3 + divercount, 0);

    resultField =
      (TextField)propsTop.
      addComponent(new TextField("diverprops.result", dc.getResult(diver), 8, 0, null), 4 + divercount, 1);
    propsTop.addComponent(new Label(resultField), 4 + divercount, 0);
    resultField.
      setEnabled(false);

    rankField =
      (TextField)propsTop.addComponent(new TextField("diverprops.rank", dc.getRank(diver), 8, 0, null), 5 + divercount,
                                       1);
    propsTop.addComponent(new Label(rankField), 5 + divercount, 0);
    rankField.
      setEnabled(false);

    // The four outcome check boxes each sit in their own row. Qualified is shown but disabled, so
    // it only mirrors the stored flag.
    final TableLayout.Group propsBot = propsLayout.addGroup(propsLayout.newGroup(4, 1), 1, 0);
    outsiderButton = (CheckBox)propsBot.addComponent(new CheckBox(new OutsiderAction()), 0, 0);
    outsiderButton.
      setSelected(diver.isOutsider());
    abortedButton = (CheckBox)propsBot.addComponent(new CheckBox(new AbortedAction()), 1, 0);
    abortedButton.
      setSelected(diver.isAborted());
    disqButton = (CheckBox)propsBot.addComponent(new CheckBox(new DisqualifiedAction()), 2, 0);
    disqButton.
      setSelected(diver.isDisqualified());
    qualButton = (CheckBox)propsBot.addComponent(new CheckBox(new QualifiedAction()), 3, 0);
    qualButton.
      setSelected(diver.isQualified());
    qualButton.
      setEnabled(false);

    // Placeholder panel in the third row of the properties layout; updateDiverProps fills it now
    // and again whenever the event's properties change.
    diverPropsPanel = (JPanel)propsLayout.addComponent(new JPanel(), 2, 0);
    updateDiverProps();

    final JPanel divesPanel = new JPanel();
    divesPanel.
      setAlignmentX(0);
    divesPanel.
      setAlignmentY(0);
    divesPanel.setBorder(new TitledBorder(RaltavioGUI.getString("diverprops.dives.label")));
    root2Group.
      addComponent(divesPanel, 0, 1);

    final TableLayout divesLayout = new TableLayout(divesPanel, 2, 1);
    final TableLayout.Group divesTop = divesLayout.addGroup(divesLayout.newGroup(1, 2), 0, 0);
    // Entry 0 of the combo is always the diver's own dive list (type 0); the event's other list
    // types follow. Index 0 is what canClose and DiveAction test to tell the own list from the
    // others.
    final List<SeriesRules.DiveListType> diveListTypes = new ArrayList<SeriesRules.DiveListType>();
    diveListTypes.add(new SeriesRules.DiveListType(0, RaltavioGUI.getString("diverprops.this_divelist")));
    diveListTypes.addAll(ec.getDiveListTypes(event));
    diveListChoice =
      (ComboBox)divesTop
      .addComponent(
      new ComboBox("diverprops.divelist", diveListTypes.toArray(), diveListTypes.get(0), new DiveListListener()), 0, 1);
    curDiveListType = diveListTypes.get(0);
    divesTop.
      addComponent(new Label(diveListChoice), 0, 0);
    // Column counts include the label column: synchro has label, dive, height and board for each
    // partner plus DD (8); team has label, dive, height, DD and participant (5); individual has
    // label, dive, height and DD (4).
    final int diveCols;
    if (syncro) {
      diveCols = 8;
    } else {
      if (event.isTeamEvent()) {
        diveCols = 5;
      } else {
        diveCols = 4;
      }
    }
    // One heading row plus one row per dive.
    final TableLayout.Group divesBot = divesLayout.addGroup(divesLayout.newGroup(1 + event.getEventType().getMaxDives(), diveCols), 1, 0);
    divesBot.
      setLayoutStyle(GaplessLayoutStyle.INSTANCE);

    // Taken before the arrays are sized, because the synchro branch uses ndives as the offset to
    // the partner fields.
    this.ndives = event.getEventType().getMaxDives();
    this.ddFields = new TextField[ndives];
    final DiveListener diveListener = new DiveListener();
    final HeightListener heightListener = new HeightListener();
    final DDListener ddListener = new DDListener();
    // Synchro branch: one row per dive holds both partners' dive, height and board fields and one
    // shared DD field.
    if (syncro) {
      this.diveFields = new TextField[event.getEventType().getMaxDives() * 2];
      this.heightFields = new TextField[event.getEventType().getMaxDives() * 2];
      this.boardFields = new ComboBox[event.getEventType().getMaxDives() * 2];
      this.divePtcpnFields = null;
      divesBot.
        addComponent(new Heading("diverprops.dive.label"), 0, 1);
      divesBot.
        addComponent(new Heading("diverprops.height.label"), 0, 2);
      divesBot.
        addComponent(new Heading("diverprops.board.label"), 0, 3);
      divesBot.
        addComponent(new Heading("diverprops.dive.label"), 0, 4);
      divesBot.
        addComponent(new Heading("diverprops.height.label"), 0, 5);
      divesBot.
        addComponent(new Heading("diverprops.board.label"), 0, 6);
      divesBot.
        addComponent(new Heading("diverprops.dd.label"), 0, 7);
      final BoardListener boardListener = new BoardListener();
      final String[] boards = { "A", "B" };
      // Loop counter i runs from 1, so it serves both as the grid row (row 0 holds the headings)
      // and as the dive number in component names; array indexes use i - 1.
      for (int i = 1; i <= event.getEventType().getMaxDives(); ++i) {
        final Dive dive = dic.getDive(diver, i - 1);
        final SyncroDive sdive = dic.getSyncroDive(dive);
        // The name ends with the dive number, e.g. "diverprops.dive3", and the partner fields add
        // "2_", e.g. "diverprops.dive2_3". DiveAction reads the dive number and partner back from
        // the end of this name, so the naming scheme must be kept.
        this.diveFields[i - 1] =
          (TextField)divesBot
          .addComponent(new TextField("diverprops.dive" + i, dic.getDiveString(event, dive), 7, 0, diveListener), i, 1);
        divesBot.
          addComponent(new Label(diveFields[i - 1]), i, 0);
        this.heightFields[i - 1] =
          (TextField)divesBot
          .addComponent(new TextField("diverprops.height" + i, dive.getHeightString(), 4, 3, heightListener), i, 2);
        this.boardFields[i - 1] =
          (ComboBox)divesBot
          .addComponent(new ComboBox("diverprops.board" + i, boards, sdive.getBoard1Name(), boardListener),
                        i, 3);
        this.diveFields[i - 1 + ndives] =
          (TextField)divesBot
          .addComponent(new TextField("diverprops.dive2_" + i, dic.getSyncroDiveString(event,
                                                                                       dive), 7, 0, diveListener), i, 4);
        this.heightFields[i - 1 + ndives] =
          (TextField)divesBot
          .addComponent(new TextField("diverprops.height2_" + i, sdive.getHeightString(), 4, 3, heightListener),
                        i, 5);
        this.boardFields[i - 1 + ndives] =
          (ComboBox)divesBot
          .addComponent(new ComboBox("diverprops.board2_" + i, boards, sdive.getBoard2Name(), boardListener),
                        i, 6);
        this.ddFields[i - 1] =
          (TextField)divesBot
          .addComponent(new TextField("diverprops.dd" + i, dive.getDDString(), 4, 3, ddListener), i, 7);
        // A yellow background marks a DD that was entered by hand instead of taken from the dive;
        // every place that rewrites a DD field repeats this rule.
        if (dive.isDdEdited()) {
          this.ddFields[i - 1].
            setBackground(Color.YELLOW);
        } else {
          this.ddFields[i - 1].
            setBackground(null);
        }
      }
    } else {
      // Individual and team branch: one dive, height and DD field per row, and for teams a combo
      // choosing who performs the dive.
      this.diveFields = new TextField[event.getEventType().getMaxDives()];
      this.heightFields = new TextField[event.getEventType().getMaxDives()];
      this.boardFields = null;
      divesBot.
        addComponent(new Heading("diverprops.dive.label"), 0, 1);
      divesBot.
        addComponent(new Heading("diverprops.height.label"), 0, 2);
      divesBot.
        addComponent(new Heading("diverprops.dd.label"), 0, 3);
      final DivePtcpnListener divePtcpnListener;
      if (event.isTeamEvent()) {
        divesBot.
          addComponent(new Heading("diverprops.dive.ptcpn.label"), 0, 4);
        divePtcpnFields = new ComboBox[event.getEventType().getMaxDives()];
        divePtcpnListener = new DivePtcpnListener();
      } else {
        divePtcpnFields = null;
        divePtcpnListener = null;
      }
      // Choice strings are 1-based slot numbers, single or paired; decodeDivePtcpn produces the
      // same format and DivePtcpnListener parses it back, e.g. "2 & 4" stands for slots 1 and 3.
      final String[] divePtcpnChoices =
        new String[] { "1", "2", "3", "4", "1 & 2", "1 & 3", "2 & 3", "1 & 4", "2 & 4", "3 & 4" };
      for (int i = 1; i <= event.getEventType().getMaxDives(); ++i) {
        final Dive dive = dic.getDive(diver, i - 1);
        this.diveFields[i - 1] =
          (TextField)divesBot
          .addComponent(new TextField("diverprops.dive" + i, dic.getDiveString(event, dive), 7, 0, diveListener), i, 1);
        divesBot.
          addComponent(new Label(diveFields[i - 1]), i, 0);
        this.heightFields[i - 1] =
          (TextField)divesBot
          .addComponent(new TextField("diverprops.height" + i, dive.getHeightString(), 4, 3, heightListener), i, 2);
        this.ddFields[i - 1] =
          (TextField)divesBot
          .addComponent(new TextField("diverprops.dd" + i, dive.getDDString(), 4, 3, ddListener), i, 3);
        if (dive.isDdEdited()) {
          this.ddFields[i - 1].
            setBackground(Color.YELLOW);
        } else {
          this.ddFields[i - 1].
            setBackground(null);
        }
        if (event.isTeamEvent()) {
          this.divePtcpnFields[i - 1] =
            (ComboBox)divesBot
            .
            addComponent(
            new ComboBox("diverprops.dive_ptcpn" + i, divePtcpnChoices, decodeDivePtcpn(dive),
                         divePtcpnListener), i, 4);
        }
      }
    }
    // Dive, height and DD fields fire their action always; DiveAction then uses isChanged to tell
    // real edits from untouched fields, which it only redisplays through resetSelf.
    for (final TextField tf : this.diveFields) {
      tf.setFireActionAlways(true);
    }
    for (final TextField tf : this.heightFields) {
      tf.setFireActionAlways(true);
    }
    for (final TextField tf : this.ddFields) {
      tf.setFireActionAlways(true);
    }

    // Five registrations; doClosePane removes exactly these five and must be kept in step when one
    // is added.
    comp.addEntityChangeListener(Diver.class, this);
    comp.addEntityDeleteListener(Diver.class, this);
    comp.addEntityChangeListener(Event.class, this);
    comp.addCompChangeListener(PtcpnsChangedEvent.class, this);
    comp.addCompChangeListener(EventPropsChangedEvent.class, this);

    // A diver already flagged invalid is checked at once; the check result is committed and any
    // message appears both in a dialog and in the red status line.
    if (diver.isInvalid()) {
      final String status = dc.checkDiver(event, diver);
      comp.commit();
      if (status != null) {
        RaltavioGUI.showErrorMessage("msg.invalid_diver", getTitle(), status);
        statusLabel.setText(StringUtils.upperCaseFirst(status));
      }
    }

    actions.add(new NewDiverAction());
    actions.add(new DeleteDiverAction(comp, diver));
    actions.add(new CopyDivesAction());
    actions.add(new PasteDivesAction());
    actions.add(new CopyDiverToAction(comp, diver));
  }

  /**
   * Compares by primary key, since the pane's diver is swapped for fresh instances after each edit
   * and notifications carry yet other instances.
   */
  public boolean isDiver(final Diver diver) {
    return this.diver.getPk().equals(diver.getPk());
  }

  public boolean isEvent(final Event event) {
    return this.event.getPk().equals(event.getPk());
  }

  public Diver getDiver() {
    return diver;
  }

  /**
   * Validates the dive list named by curDiveListType, not the combo's current selection. Shows the
   * rule violations as an error message and returns false, or clears the message and returns true.
   */
  private boolean checkDiveList() {
    final SeriesRules.CheckResult result = dc.checkDiveList(event, diver, curDiveListType.type);
    if (result.isInvalid()) {
      RaltavioGUI.showErrorMessage("msg.invalid_divelist", curDiveListType.name, result.toString());
      return false;
    } else {
      RaltavioGUI.clearMessage();
      return true;
    }
  }

  /**
   * Each check runs only while its flag is set, and the flag is cleared before the check. A failed
   * check therefore blocks one close attempt; a second attempt without further edits closes the
   * pane. The dive-list check applies only while a list other than the diver's own is selected.
   */
  private boolean canClose() {
    if (diveListChoice.getSelectedIndex() != 0) {
      if (checkDiveList) {
        checkDiveList = false;
        if (!checkDiveList()) {
          return false;
        }
      }
    }
    if (checkDiver) {
      checkDiver = false;
      final String status = dc.checkDiver(event, diver);
      // The check result is committed and the diver reloaded by key, so the pane holds the state
      // the check left behind.
      comp.commit();
      diver = dc.getDiver(diver.getPk().intValue());
      if (status != null) {
        RaltavioGUI.showErrorMessage("msg.invalid_diver", getTitle(), status);
        statusLabel.setText(StringUtils.upperCaseFirst(status));
        return false;
      } else {
        RaltavioGUI.clearMessage();
        statusLabel.setText("");
      }
    }
    return true;
  }

  /**
   * When the competition is already destroyed, validation is skipped and the pane only unregisters
   * itself.
   */
  public boolean closePane() {
    if (!comp.isDestroyed()) {
      if (!canClose()) {
        return false;
      }
    }
    return doClosePane();
  }

  /**
   * Unregisters every listener added in the constructor and autosaves; it always returns true.
   * Also called when the diver is deleted or replaced by a new one, where no validation is wanted.
   */
  private boolean doClosePane() {
    comp.removeEntityChangeListener(Diver.class, this);
    comp.removeEntityDeleteListener(Diver.class, this);
    comp.removeEntityChangeListener(Event.class, this);
    comp.removeCompChangeListener(PtcpnsChangedEvent.class, this);
    comp.removeCompChangeListener(EventPropsChangedEvent.class, this);
    comp.autosave();
    return true;
  }

  /**
   * The diver's formatted name followed by the event name in parentheses; used for the host's
   * panel title and in invalid-diver messages.
   */
  public String getTitle() {
    String name = new DiverNameFormat(dc).toString(diver);
    name += " (" + event.getName(ec) + ")";
    return name;
  }

  /**
   * Handles changes of the same diver or event made elsewhere. For the diver only the computed,
   * read-only fields are refreshed; editable fields and check boxes keep their current contents.
   */
  public void entityChanged(final EntityChangedEvent ev) {
    final Object entity = ev.getSubject();
    if (entity instanceof Diver) {
      if (isDiver((Diver)entity)) {
        diver = (Diver)entity;
        startNum.
          setText(Integer.toString(diver.getPosition()));
        resultField.
          setText(dc.getResult(diver));
        rankField.
          setText(dc.getRank(diver));
      }
    } else if (entity instanceof Event) {
      if (isEvent((Event)entity)) {
        event = (Event)entity;
        eventDisp.
          setText(event.getName(ec));
        host.updatePanelTitle(this, getTitle());
      }
    }
  }

  /**
   * The pane registers for deletions of Diver only, so the subject is cast without a check. If it
   * is this diver, the pane closes itself without validation and tells the host.
   */
  public void entityDeleted(final EntityDeletedEvent ev) {
    final Diver delDiver = (Diver)ev.getSubject();
    if (isDiver(delDiver)) {
      doClosePane();
      host.panelClosed(this);
    }
  }

  /**
   * A participants change refreshes the names and title. An event-properties change for this event
   * reloads the diver by key and rebuilds the property panel; if the diver no longer exists, the
   * pane is left as it is.
   */
  public void compChanged(final CompetitionDataEvent ev) {
    if (ev instanceof PtcpnsChangedEvent) {
      updatePtcpns();
    } else if (ev instanceof EventPropsChangedEvent) {
      if (((EventPropsChangedEvent)ev).getSubject().getPk().equals(event.getPk())) {
        final Diver diver = dc.getDiver(this.diver.getPk().intValue());
        if (diver != null) {
          this.diver = diver;
          updateDiverProps();
        }
      }
    }
  }

  /**
   * Null buttons are skipped, so only the slots the event uses are refreshed.
   */
  private void updatePtcpns() {
    ptcpn1Sel.
      setValue(dc.getParticipant(diver));
    if (ptcpn2Sel != null) {
      ptcpn2Sel.
        setValue(dc.getParticipant(diver, 1));
    }
    if (ptcpn3Sel != null) {
      ptcpn3Sel.
        setValue(dc.getParticipant(diver, 2));
    }
    if (ptcpn4Sel != null) {
      ptcpn4Sel.
        setValue(dc.getParticipant(diver, 3));
    }
    host.updatePanelTitle(this, getTitle());
  }

  /**
   * Refills every dive row from the list currently selected in the combo. If the diver has no list
   * of that type, nothing changes and the fields keep their old contents.
   */
  private void updateDives() {
    final SeriesRules.DiveListType type = (SeriesRules.DiveListType)diveListChoice.getSelectedItem();
    final DiveList dl = dc.getDiveList(diver, type);
    if (dl == null) {
      return;
    }
    for (int i = 0; i < ndives; ++i) {
      final Dive dive = dic.getDive(dl, i);
      diveFields[i].
        setText(dic.getDiveString(event, dive));
      heightFields[i].
        setText(dive.getHeightString());
      ddFields[i].
        setText(dive.getDDString());
      if (dive.isDdEdited()) {
        ddFields[i].
          setBackground(Color.YELLOW);
      } else {
        ddFields[i].
          setBackground(null);
      }
      // The partner fields exist only in synchro events, so they are touched only then; likewise
      // the participant combos only in team events.
      if (event.isSyncro()) {
        final SyncroDive sdive = dic.getSyncroDive(dive);
        diveFields[i + ndives].
          setText(dic.getSyncroDiveString(event, dive));
        heightFields[i + ndives].
          setText(sdive.getHeightString());
        boardFields[i].
          setSelectedItem(sdive.getBoard1Name());
        boardFields[i + ndives].
          setSelectedItem(sdive.getBoard2Name());
      }
      if (event.isTeamEvent()) {
        divePtcpnFields[i].
          setSelectedItem(decodeDivePtcpn(dive));
      }
    }
  }

  /**
   * Rebuilds the property panel from scratch. Invisible properties are dropped first, so the row
   * count equals the number of visible ones.
   */
  private void updateDiverProps() {
    final List<Property> props = dc.getProperties(diver);
    // remove invisible props
    for (final Iterator<Property> i = props.iterator(); i.hasNext();) {
      final Property p = i.next();
      if (!p.visible) {
        i.remove();
      }
    }
    diverPropsPanel.removeAll();
    // With no visible properties the panel is shrunk to 1 x 1 so it takes no space; otherwise the
    // maximum size is reset to the default.
    if (props.isEmpty()) {
      diverPropsPanel.setLayout(new FlowLayout());
      diverPropsPanel.setMaximumSize(new Dimension(1, 1));
    } else {
      final TableLayout layout = new TableLayout(diverPropsPanel, props.size(), 2);
      layout.getRootGroup().setContainerGaps(false);
      diverPropsPanel.setMaximumSize(null);
      for (int i = 0; i < props.size(); ++i) {
        final Property p = props.get(i);
        final Component component;
        // Each property type gets its own editor, and a non-editable property gets a read-only or
        // disabled one. An unknown type is skipped with continue, leaving that row empty.
        switch (p.type) {
          case STRING:
            component = new TextField("prop." + p.id, (String)p.value, 20, 0, new PropListener(p));
            if (!p.editable) {
              ((TextField)component).setEditable(false);
            }
            break;
          case INTEGER:
            // Integer properties accept 0 up to Integer.MAX_VALUE in steps of 1.
            component = new IntField("prop." + p.id, (Integer)p.value, 0, Integer.MAX_VALUE, 1, new PropListener(p));
            if (!p.editable) {
              ((IntField)component).setEnabled(false);
            }
            break;
          case BOOLEAN:
            component = new CheckBox(null, ((Boolean)p.value).booleanValue(), new PropListener(p));
            if (!p.editable) {
              ((CheckBox)component).setEnabled(false);
            }
            break;
          case NUMBER:
            component = new NumberField("prop." + p.id, (Integer)p.value, new PropListener(p));
            if (!p.editable) {
              ((NumberField)component).setEditable(false);
            }
            break;
          default:
            continue;
        }
        if (p.description != null) {
          ((JComponent)component).setToolTipText(p.description);
        }
        layout.addComponent(component, i, 1);
        layout.addComponent(new raltavio.swing.Label(component, p.name, null), i, 0);
      }
    }
    // Revalidate and repaint are needed because components were removed from and added to a panel
    // that is already showing.
    diverPropsPanel.revalidate();
    diverPropsPanel.repaint();
  }

  /**
   * Turns the stored zero-based performer slots into the combo's 1-based text, e.g. slots 0 and 2
   * of a team synchro dive give "1 & 3", and slot 1 alone gives "2".
   */
  private String decodeDivePtcpn(final Dive dive) {
    if (dive.isTeamSyncro()) {
      return Integer.toString(dive.getPtcpn1() + 1) + " & " + Integer.toString(dive.getPtcpn2() + 1);
    } else {
      return Integer.toString(dive.getPtcpn1() + 1);
    }
  }

  /**
   * Builds the participant chooser for one slot, starting from the participant currently in that
   * slot.
   */
  private final class PtcpnPopupFactory implements PopupPaneFactory
  {
    private final int ptcpnn;

    PtcpnPopupFactory(final int ptcpnn) {
      this.ptcpnn = ptcpnn;
    }

    public PtcpnSelectPopup createPopupPane() {
      return new PtcpnSelectPopup(comp, dc.getParticipant(diver, ptcpnn), true);
    }
  }

  /**
   * Template for edits that go through DiverCtrl setters: change returns the updated diver or
   * null. The commit happens even when null is returned, and the held diver is replaced only by a
   * non-null result.
   */
  private abstract class DiverChangeAction extends AbstractAction1
  {
    abstract Diver change(Object source);

    void postChange() {
    }

    protected void internalActionPerformed(final Object source) {
      if (comp.isDestroyed()) {
        return;
      }
      final Diver diver = change(source);
      comp.commit();
      if (diver != null) {
        DiverProps.this.diver = diver;
      }
      host.updatePanelTitle(DiverProps.this, getTitle());
      postChange();
    }
  }

  /**
   * Selecting a participant marks the diver for validation before the change is attempted.
   */
  private final class PtcpnListener extends DiverChangeAction
  {
    private final int ptcpnn;

    PtcpnListener(final int ptcpnn) {
      this.ptcpnn = ptcpnn;
    }

    Diver change(final Object source) {
      checkDiver = true;
      try {
        return dc.setParticipant(diver, (Participant)((ValuePopupButton)source).getValue(), ptcpnn, event);
      }
      catch (AlreadyEnteredException ex) {
        RaltavioGUI.showErrorMessage("msg.already_entered");
        comp.rollback();
        ((ValuePopupButton)source).setValue(dc.getParticipant(diver, ptcpnn));
        return diver;
      }
    }
  }

  private final class StartPointsListener extends DiverChangeAction
  {
    Diver change(final Object source) {
      return dc.setStartPoints(diver, ((NumberField)source).getValue(), event);
    }
  }

  private final class OutsiderAction extends DiverChangeAction
  {
    OutsiderAction() {
      initAction("diverprops.outsider");
    }

    Diver change(final Object source) {
      return dc.setOutsider(diver, event, ((CheckBox)source).isSelected());
    }
  }

  private final class AbortedAction extends DiverChangeAction
  {
    AbortedAction() {
      initAction("diverprops.aborted");
    }

    Diver change(final Object source) {
      return dc.setAborted(diver, event, ((CheckBox)source).isSelected());
    }
  }

  private final class DisqualifiedAction extends DiverChangeAction
  {
    DisqualifiedAction() {
      initAction("diverprops.disq");
    }

    Diver change(final Object source) {
      return dc.setDisqualified(diver, event, ((CheckBox)source).isSelected());
    }
  }

  /**
   * Template for edits applied to a freshly loaded copy of the diver and written back with store.
   * Nothing happens if the diver no longer exists.
   */
  private abstract class DiverEditAction extends AbstractAction1
  {
    abstract void change(Diver diver, Object source);

    protected void internalActionPerformed(final Object source) {
      if (comp.isDestroyed()) {
        return;
      }
      Diver diver = dc.getDiver(DiverProps.this.diver.getPk().intValue());
      if (diver == null) {
        return;
      }
      change(diver, source);
      diver = dc.store(diver, event);
      comp.commit();
      DiverProps.this.diver = diver;
      host.updatePanelTitle(DiverProps.this, getTitle());
    }
  }

  private final class QualifiedAction extends DiverEditAction
  {
    QualifiedAction() {
      initAction("diverprops.qual");
    }

    void change(final Diver diver, final Object source) {
    }
  }

  /**
   * Shared handling for every dive-row field. The subclass supplies changeDive for the store,
   * resetSelf to redisplay a field from a dive, and postChange for follow-up such as focus moves.
   * The which argument is 0 for the first partner and 1 for the synchro partner.
   */
  private abstract class DiveAction extends AbstractAction1
  {
    abstract Dive changeDive(Dive dive, DiveList diveList, final String str, int which) throws InvalidInputException;

    void postChange(final Dive dive, int which) {
    }

    void resetSelf(final JComponent self, final Dive dive, int which) {
    }

    protected void internalActionPerformed(final Object source) {
      if (comp.isDestroyed()) {
        return;
      }
      final String str;
      final boolean isChanged;
      // A text field reports whether it was edited; a combo selection always counts as a change.
      if (source instanceof TextField) {
        str = ((TextField)source).getText();
        isChanged = ((TextField)source).isChanged();
      } else {
        str = (String)((ComboBox)source).getSelectedItem();
        isChanged = true;
      }
      // the dive number (and a "_" for the synchro partner's field) is encoded at the end of the component name
      String sourceName = ((JComponent)source).getName();
      final char n1 = sourceName.charAt(sourceName.length() - 2);
      final char n2 = sourceName.charAt(sourceName.length() - 1);
      final boolean isSyncro;
      final int diveNumber;
      // Two cases for the end of the name. If the second-to-last character is a digit, the dive
      // number has two digits: "diverprops.dive12" gives 1 * 10 + 2 - 1 = 11 (zero-based), and
      // "diverprops.dive10" gives 9; a '_' three places from the end marks the partner. Otherwise
      // one digit: "diverprops.dive2_3" gives index 2 with the partner flag set, while
      // "diverprops.dd3" gives index 2 without it.
      if (n1 >= '0' && n1 <= '9') {
        diveNumber = (n1 - '0') * 10 + (n2 - '0' - 1);
        isSyncro = sourceName.charAt(sourceName.length() - 3) == '_';
      } else {
        diveNumber = n2 - '0' - 1;
        isSyncro = n1 == '_';
      }
      final Dive dive;
      final DiveList dl;
      // Combo index 0 edits the diver's own dives (dl stays null); any other index edits the
      // matching list, and the edit is dropped if the diver has no such list.
      if (diveListChoice.getSelectedIndex() == 0) {
        dl = null;
        dive = dic.getDive(diver, diveNumber);
      } else {
        dl = dc.getDiveList(diver, (SeriesRules.DiveListType)diveListChoice.getSelectedItem());
        if (dl == null) {
          return;
        }
        dive = dic.getDive(dl, diveNumber);
      }
      if (dive == null) {
        return;
      }
      // An untouched field is only rewritten from the stored dive, which restores its formatted
      // text.
      if (!isChanged) {
        resetSelf((JComponent)source, dive, isSyncro ? 1 : 0);
        return;
      }
      // Edits to the own list mark the diver for validation on close; edits to another list mark
      // only that list.
      if (dl == null) {
        checkDiver = true;
      } else {
        checkDiveList = true;
      }
      final Dive newDive;
      try {
        newDive = changeDive(dive, dl, str, isSyncro ? 1 : 0);
      }
      catch (InvalidInputException ex) {
        Toolkit.getDefaultToolkit().beep();
        ((JComponent)source).requestFocus();
        if (this instanceof DiveListener) {
          RaltavioGUI.showErrorMessage("msg.invalid_dive", str);
        } else if (this instanceof HeightListener) {
          RaltavioGUI.showErrorMessage("msg.invalid_height", str);
        } else if (this instanceof DDListener) {
          RaltavioGUI.showErrorMessage("msg.invalid_dd", str);
        } else {
          RaltavioGUI.clearMessage();
        }
        return;
      }
      comp.commit();
      if (newDive != null) {
        resetSelf((JComponent)source, newDive, isSyncro ? 1 : 0);
        postChange(newDive, isSyncro ? 1 : 0);
        // Changing a dive or height can change the DD, so the row's DD field is rewritten after
        // every successful edit. ddFields has one entry per dive, so the index is the same for
        // both partners.
        ddFields[diveNumber].
          setText(newDive.getDDString());
        if (newDive.isDdEdited()) {
          ddFields[diveNumber].
            setBackground(Color.YELLOW);
        } else {
          ddFields[diveNumber].
            setBackground(null);
        }
      }
    }
  }

  /**
   * Validates the list being left, since curDiveListType is updated only afterwards; a failed
   * check shows its message but does not stop the switch. The rows are then refilled from the new
   * list.
   */
  private final class DiveListListener extends AbstractAction1
  {
    protected void actionPerformed() {
      checkDiveList();
      curDiveListType = (SeriesRules.DiveListType)diveListChoice.getSelectedItem();
      updateDives();
      comp.commit();
    }
  }

  private final class DiveListener extends DiveAction
  {
    /**
     * Replaces every occurrence of the first character of from with to; only that first character
     * is used. An empty or null from, or a null str, returns str unchanged. Example: with from "q"
     * and to 'A', "101q" becomes "101A".
     */
    private String tr(String str, final String from, final char to) {
      if (from == null || from.length() == 0 || str == null) {
        return str;
      }
      final char fromc = from.charAt(0);
      int start = -1;
      while (true) {
        start = str.indexOf(fromc, start + 1);
        if (start == -1) {
          return str;
        }
        str = str.substring(0, start) + to + str.substring(start + 1);
      }
    }

    /**
     * Alternative flight-position characters from the GUI properties are mapped to A to D before
     * parsing.
     */
    Dive changeDive(Dive dive, final DiveList diveList, String str, final int which)
      throws InvalidInputException
    {
      str = tr(str, RaltavioGUI.getProp("alt_flightpos.a"), 'A');
      str = tr(str, RaltavioGUI.getProp("alt_flightpos.b"), 'B');
      str = tr(str, RaltavioGUI.getProp("alt_flightpos.c"), 'C');
      str = tr(str, RaltavioGUI.getProp("alt_flightpos.d"), 'D');
      // For the first partner, a dive that is now set but has no height gets one: dive 1 takes the
      // event's height, later dives copy the height of the previous dive in the same list. In
      // synchro events the partner's dive is copied from it when the partner has no valid dive,
      // and the partner's height when that is missing.
      if (which == 0) {
        dive = dic.setDive(dive, event, diver, str);
        if (dive != null && dive.getDState() != 255) {
          if (dive.getDiveHeight() == null) {
            final DiveHeight height;
            if (dive.isFirst()) {
              height = ec.getHeight(event);
            } else {
              final Dive prevDive;
              if (diveList == null) {
                prevDive = dic.getDive(diver, dive.getNumber() - 1);
              } else {
                prevDive = dic.getDive(diveList, dive.getNumber() - 1);
              }
              height = prevDive.getDiveHeight();
            }
            dic.setHeight(dive, event, diver, height);
          }
          if (event.isSyncro()) {
            if (dive.getDiveHeight() != null) {
              final SyncroDive sdive = dic.getSyncroDive(dive);
              if (!sdive.isDiveValid()) {
                dic.setSyncroDive(dive, event, diver, dive.getDiveDescr());
              }
              if (sdive.getDiveHeight() == null) {
                dic.setSyncroHeight(dive, event, diver, dive.getDiveHeight());
              }
            }
          }
        }
        return dive;
      } else {
        // The partner's field stores only the partner's dive; no height or partner defaults are
        // filled in.
        return dic.setSyncroDive(dive, event, diver, str);
      }
    }

    /**
     * Rewrites the field with the stored dive's formatted text, so the input shows in canonical
     * form.
     */
    void resetSelf(final JComponent source, final Dive dive, final int which) {
      if (which == 0) {
        ((TextField)source).setText(dic.getDiveString(event, dive));
      } else {
        ((TextField)source).setText(dic.getSyncroDiveString(event, dive));
      }
    }

    /**
     * Runs only for the first partner's field, and only when its height field is still empty while
     * the dive now has a height. It fills that height, then moves focus to the next field still
     * needing input: in synchro, the partner's dive, the partner's height or the DD; otherwise the
     * DD field, the next dive, or the first participant button after the last dive.
     */
    void postChange(final Dive dive, int which) {
      if (which == 0) {
        JComponent nextComponent = null;
        if (heightFields[dive.getNumber()].getText() == null && dive.getDiveHeight() != null) {
          heightFields[dive.getNumber()].
            setText(dive.getHeightString());
          final TextField ddField = ddFields[dive.getNumber()];
          if (event.isSyncro()) {
            final TextField sdiveField = diveFields[dive.getNumber() + ndives];
            final TextField shField = heightFields[dive.getNumber() + ndives];
            if (sdiveField.getText() == null) {
              final SyncroDive sdive = dic.getSyncroDive(dive);
              if (sdive.isDiveValid()) {
                sdiveField.
                  setText(dic.getSyncroDiveString(event, dive));
                if (shField.getText() == null) {
                  if (sdive.getDiveHeight() != null) {
                    shField.
                      setText(sdive.getHeightString());
                    if (ddField.getText() == null) {
                      if (dive.getDDString() == null) {
                        nextComponent = ddField;
                      } else {
                        nextComponent = diveFields[dive.getNumber() + 1];
                      }
                    }
                  } else {
                    nextComponent = shField;
                  }
                } else {
                  nextComponent = shField;
                }
              } else {
                nextComponent = sdiveField;
              }
            } else {
              nextComponent = sdiveField;
            }
          } else {
            if (ddField.getText() == null) {
              if (dive.getDDString() == null) {
                nextComponent = ddField;
              } else {
                if (!dive.isLast(event)) {
                  nextComponent = diveFields[dive.getNumber() + 1];
                } else {
                  nextComponent = ptcpn1Sel;
                }
              }
            } else {
              if (!dive.isLast(event)) {
                nextComponent = ddFields[dive.getNumber()];
              } else {
                nextComponent = ptcpn1Sel;
              }
            }
          }
        }
        if (nextComponent != null) {
          nextComponent.requestFocus();
        }
      }
    }
  }

  /**
   * Height edits store the first partner's or the synchro partner's height according to which.
   */
  private final class HeightListener extends DiveAction
  {
    Dive changeDive(final Dive dive, final DiveList diveList, final String str, final int which)
      throws InvalidInputException
    {
      if (which == 0) {
        return dic.setHeight(dive, event, diver, str);
      } else {
        return dic.setSyncroHeight(dive, event, diver, str);
      }
    }

    void resetSelf(final JComponent source, final Dive dive, final int which) {
      if (which == 0) {
        ((TextField)source).setText(dive.getHeightString());
      } else {
        ((TextField)source).setText(dic.getSyncroDive(dive).getHeightString());
      }
    }
  }

  /**
   * Board combos exist only in synchro events. resetSelf rewrites both board combos of the row,
   * since storing one board may also change the other.
   */
  private final class BoardListener extends DiveAction
  {
    Dive changeDive(final Dive dive, final DiveList diveList, final String str, final int which) {
      if (which == 0) {
        return dic.setBoard1(dive, diver, str);
      } else {
        return dic.setBoard2(dive, diver, str);
      }
    }

    void resetSelf(final JComponent source, final Dive dive, final int which) {
      final SyncroDive sdive = dic.getSyncroDive(dive);
      boardFields[dive.getNumber()].
        setSelectedItem(sdive.getBoard1Name());
      boardFields[dive.getNumber() + ndives].
        setSelectedItem(sdive.getBoard2Name());
    }
  }

  /**
   * A DD entered here is stored for the whole row, so both partners share it; postChange then
   * recolours the field yellow if the DD is now a hand-entered value.
   */
  private final class DDListener extends DiveAction
  {
    Dive changeDive(final Dive dive, final DiveList diveList, final String str, final int which)
      throws InvalidInputException
    {
      return dic.setDD(dive, event, diver, str);
    }

    void resetSelf(final JComponent source, final Dive dive, final int which) {
      ((TextField)source).setText(dive.getDDString());
    }

    void postChange(final Dive dive, final int which) {
      if (dive.isDdEdited()) {
        ddFields[dive.getNumber()].
          setBackground(Color.YELLOW);
      } else {
        ddFields[dive.getNumber()].
          setBackground(null);
      }
    }
  }

  private final class DivePtcpnListener extends DiveAction
  {
    Dive changeDive(final Dive dive, final DiveList diveList, final String str, final int which)
      throws InvalidInputException
    {
      // Parses the combo's 1-based text back to zero-based slots: "1 & 3" splits into "1 " and "
      // 3", trimmed and decremented to 0 and 2; "2" becomes 1.
      if (str.contains("&")) {
        final String[] parts = str.split("&");
        return dic.setDivePtcpn(dive, diver, Integer.parseInt(parts[0].trim()) - 1, Integer.parseInt(parts[1].trim()) - 1);
      } else {
        return dic.setDivePtcpn(dive, diver, Integer.parseInt(str) - 1);
      }
    }

    void resetSelf(final JComponent source, final Dive dive, final int which) {
      ((ComboBox)source).setSelectedItem(decodeDivePtcpn(dive));
    }
  }

  /**
   * Writes one event-specific property of the diver.
   */
  private final class PropListener extends AbstractAction1
  {
    private final Property prop;

    PropListener(final Property prop) {
      this.prop = prop;
    }

    protected void internalActionPerformed(final Object source) {
      if (comp.isDestroyed()) {
        return;
      }
      final Object propValue;
      // The value is read according to the component type, tested in this order with the first
      // match winning; any other source fails with IllegalStateException.
      if (source instanceof NumberField) {
        propValue = ((NumberField)source).getValue();
      } else if (source instanceof IntField) {
        propValue = ((IntField)source).getValue();
      } else if (source instanceof TextField) {
        propValue = ((TextField)source).getText();
      } else if (source instanceof CheckBox) {
        propValue = ((CheckBox)source).isSelected();
      } else {
        throw new IllegalStateException();
      }
      final Diver d = dc.setPropertyValue(diver, event, prop.id, propValue);
      // A null result means nothing changed, and nothing is committed then. A property flagged
      // update makes the panel rebuild, since other properties may appear or change. Every DD
      // field is then re-read from the diver's own dives, whatever list is selected.
      if (d != null) {
        comp.commit();
        diver = d;
        if (prop.update) {
          updateDiverProps();
        }
        for (int i = 0; i < ddFields.length; ++i) {
          final Dive dive = dic.getDive(diver, i);
          ddFields[i].
            setText(dive.getDDString());
        }
      }
    }
  }

  private final class PtcpnOpenListener extends AbstractAction1
  {
    protected void internalActionPerformed(final Object source) {
      final Participant p = (Participant)((ValuePopupButton)source).getValue();
      if (p != null) {
        comp.openPtcpnEditor(p);
      }
    }
  }

  /**
   * The held diver is the print source and ProtocolReport the report class named for printing.
   */
  public Diver getPrtSource() {
    return diver;
  }

  public String getPrtReport() {
    return "raltavio.report.ProtocolReport";
  }

  private final class NewDiverAction extends AbstractAction
  {
    /**
     * If the event already has a start list, the user chooses to keep or remove it; option 2
     * (cancel) or -1 aborts. On success the new diver's editor opens and this pane closes without
     * validation.
     */
    protected void actionPerformed() {
      boolean keepStartList = true;
      if (ec.hasStartList(event)) {
        final int sel =
          RaltavioGUI.showOptionDialog("keep_start_list", new String[] { ".keep", ".remove", "cancel" });
        if (sel == 2 || sel == -1) {
          return;
        } else if (sel == 1) {
          keepStartList = false;
        }
      }
      final Diver diver = ec.newDiver(event, keepStartList);
      comp.commit();
      if (diver != null) {
        comp.openDiverEditor(event, diver);
        doClosePane();
        host.panelClosed(DiverProps.this);
      }
    }
  }

  /**
   * Puts the current list's dives on the system clipboard as strings: five per dive for synchro
   * (dive, height, partner dive, partner height, DD) and three otherwise (dive, height, DD).
   * Nothing is copied when the diver has no such list.
   */
  private final class CopyDivesAction extends AbstractAction
  {
    protected void actionPerformed() {
      log("copy " + event.getPk() + ":" + diver.getPk() + ":" + curDiveListType.type);
      final DiveList dl = dc.getDiveList(diver, curDiveListType);
      if (dl == null) {
        return;
      }
      if (event.isSyncro()) {
        final SyncroDivesTransferable t = new SyncroDivesTransferable();
        for (int i = 0; i < event.getEventType().getMaxDives(); ++i) {
          final Dive dive = dic.getDive(dl, i);
          final SyncroDive sdive = dic.getSyncroDive(dive);
          t.addDive(dic.getDiveString(event, dive), dive.getHeightString(), dic.getSyncroDiveString(event, dive),
                    sdive.getHeightString(), dive.getDDString());
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, RaltavioGUI.INSTANCE);
      } else {
        final DivesTransferable t = new DivesTransferable();
        for (int i = 0; i < event.getEventType().getMaxDives(); ++i) {
          final Dive dive = dic.getDive(dl, i);
          t.addDive(dic.getDiveString(event, dive), dive.getHeightString(), dive.getDDString());
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, RaltavioGUI.INSTANCE);
      }
    }
  }

  /**
   * Reads dive groups of the matching clipboard flavor into the current list. Groups are five
   * strings apart for synchro and three otherwise, so group i / 5 or i / 3 fills that dive.
   * Pasting stops when the list has fewer dives than the data, and clipboard data in the other
   * flavor is ignored.
   */
  private final class PasteDivesAction extends AbstractAction
  {
    protected void actionPerformed() {
      final DiveList dl = dc.getDiveList(diver, curDiveListType);
      if (dl == null) {
        return;
      }
      if (event.isSyncro()) {
        SyncroDivesTransferable t;
        try {
          t =
            (SyncroDivesTransferable)Toolkit.getDefaultToolkit().getSystemClipboard()
            .getData(SyncroDivesTransferable.FLAVOR);
        }
        catch (UnsupportedFlavorException ex) {
          t = null;
        }
        catch (IOException ex) {
          t = null;
        }
        if (t != null) {
          log("paste to " + event.getPk() + ":" + diver.getPk() + ":" + curDiveListType.type + ":" + dl.getPk());
          final String[] data = t.getDiveData();
          for (int i = 0; i < data.length; i += 5) {
            final Dive dive = dic.getDive(dl, i / 5);
            if (dive == null) {
              break;
            }
            // A value that cannot be set clears the dive instead: a bad dive or height empties the
            // first partner's dive, and a bad partner dive or height empties the partner's. Only
            // the first four strings of each group are applied, so the DD is not pasted.
            try {
              dic.setDive(dive, event, diver, data[i]);
            }
            catch (InvalidInputException ex) {
              try {
                dic.setDive(dive, event, diver, "");
              }
              catch (InvalidInputException e) {
              }
            }
            try {
              dic.setHeight(dive, event, diver, data[i + 1]);
            }
            catch (InvalidInputException ex) {
              try {
                dic.setDive(dive, event, diver, "");
              }
              catch (InvalidInputException e) {
              }
            }
            try {
              dic.setSyncroDive(dive, event, diver, data[i + 2]);
            }
            catch (InvalidInputException ex) {
              try {
                dic.setSyncroDive(dive, event, diver, "");
              }
              catch (InvalidInputException e) {
              }
            }
            try {
              dic.setSyncroHeight(dive, event, diver, data[i + 3]);
            }
            catch (InvalidInputException ex) {
              try {
                dic.setSyncroDive(dive, event, diver, "");
              }
              catch (InvalidInputException e) {
              }
            }
          }
        }
      } else {
        DivesTransferable t;
        try {
          t =
            (DivesTransferable)Toolkit.getDefaultToolkit().getSystemClipboard()
            .getData(DivesTransferable.FLAVOR);
        }
        catch (UnsupportedFlavorException ex) {
          t = null;
        }
        catch (IOException ex) {
          t = null;
        }
        if (t != null) {
          log("paste to " + event.getPk() + ":" + diver.getPk() + ":" + curDiveListType.type + ":" + dl.getPk());
          final String[] data = t.getDiveData();
          for (int i = 0; i < data.length; i += 3) {
            final Dive dive = dic.getDive(dl, i / 3);
            if (dive == null) {
              break;
            }
            try {
              dic.setDive(dive, event, diver, data[i]);
            }
            catch (InvalidInputException ex) {
              try {
                dic.setDive(dive, event, diver, "");
              }
              catch (InvalidInputException e) {
              }
            }
            try {
              dic.setHeight(dive, event, diver, data[i + 1]);
            }
            catch (InvalidInputException ex) {
              try {
                dic.setDive(dive, event, diver, "");
              }
              catch (InvalidInputException e) {
              }
            }
          }
        }
      }
      // Commit and refill run even when nothing was pasted, so the rows always show the stored
      // list.
      comp.commit();
      updateDives();
    }
  }

  /**
   * Reloads the event by key before opening its editor, so the editor gets the current instance
   * rather than the one this pane holds; a deleted event opens nothing.
   */
  private final class EventOpenListener extends AbstractActionListener
  {
    protected void actionPerformed() {
      final Event event = ec.getEvent(DiverProps.this.event.getPk());
      if (event != null) {
        comp.openEventEditor(event);
      }
    }
  }
}
