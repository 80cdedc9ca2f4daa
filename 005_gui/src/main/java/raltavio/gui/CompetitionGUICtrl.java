/*
 * Connects one open competition to the panes and actions that edit it. It hands out the
 * Competition, its entity controllers and the GUI, manages close, change and delete listeners, and
 * opens editors. Callers in this code check isDestroyed first, make their change through a
 * controller, then call commit, or call rollback when a step fails part-way.
 */
package raltavio.gui;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.JudgeCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.ParticipantCtrl;
import raltavio.raltavio.TeamCtrl;
import raltavio.raltavio.data.Competition;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.Judge;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.Team;
import raltavio.raltavio.userrules.UserRuleset;

import java.io.File;
import java.util.List;

public interface CompetitionGUICtrl {
  /**
   * Checked by edit listeners before touching the competition, so events arriving for a destroyed
   * controller are ignored.
   */
  boolean isDestroyed();

  Competition getCompetition();

  CompetitionCtrl getCompetitionCtrl();

  RaltavioGUI getDCGUI();

  String getCompName();

  boolean isChanged();

  boolean canClose(boolean isQuit);

  void addCompCloseListener(CompCloseListener listener);

  void removeCompCloseListener(CompCloseListener listener);

  void addCompChangeListener(Class<?> interface_, CompChangeListener listener);

  void removeCompChangeListener(Class<?> interface_, CompChangeListener listener);

  void addEntityChangeListener(Class<?> type, EntityChangeListener listener);

  void removeEntityChangeListener(Class<?> type, EntityChangeListener listener);

  void addEntityDeleteListener(Class<?> type, EntityDeleteListener listener);

  void removeEntityDeleteListener(Class<?> type, EntityDeleteListener listener);

  File getFile();

  void commit();

  /**
   * Discards partial changes, for instance after newDiver returns null or after an
   * AlreadyEnteredException while copying a diver.
   */
  void rollback();

  String getString(String key);

  JudgeCtrl getJudgeCtrl();

  TeamCtrl getTeamCtrl();

  ParticipantCtrl getPtcpnCtrl();

  NameFormat getNameFormat();

  void openTeamEditor(Team team);

  void openPtcpnEditor(Participant ptcpn);

  void openJudgeEditor(Judge judge);

  EventProps openEventEditor(Event event);

  void openEventGroupEditor(EventGroup eventGroup);

  void openDiverEditor(Event event, Diver diver);

  void openDiverEditor(Diver diver);

  void openResultsDisplay(Event event);

  void openDiverList(Event event);

  EventCtrl getEventCtrl();

  DiverCtrl getDiverCtrl();

  DiveCtrl getDiveCtrl();

  void openResultsInput();

  void autosave();

  void openScheduleEditor();

  void openEventErrors(List<EventCheck> errors);
  
  /**
   * Looked up by the full name, including its user: prefix, when a user ruleset is chosen as the
   * competition's ruleset.
   */
  UserRuleset getUserRuleset(String rulesetName);
}
