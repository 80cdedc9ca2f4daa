/*
 * Deletes a judge after confirmation. The judge is read again by key and skipped if already gone,
 * named in the chosen name format or as unnamed, then removed and committed.
 */
package raltavio.gui;

import raltavio.raltavio.data.Judge;

public class DeleteJudgeAction extends AbstractAction {
  private final CompetitionGUICtrl comp;
  private final Judge judge;

  public DeleteJudgeAction(CompetitionGUICtrl comp, Judge judge) {
    this.comp = comp;
    this.judge = judge;
  }

  @Override
  protected void actionPerformed() {
    Judge judge = comp.getJudgeCtrl().getJudge(this.judge.getPk());
    if (judge == null) {
      // Any GUI items referring to the judge should already have been
      // updated.
      return;
    }
    String name = judge.getName(comp.getNameFormat());
    if (name == null) {
      name = comp.getString("label.unnamed");
    }
    if (RaltavioGUI.confirmDelete("dialog.deljudge.msg", name)) {
      comp.getJudgeCtrl().remove(judge);
      comp.commit();
    }
  }

}
