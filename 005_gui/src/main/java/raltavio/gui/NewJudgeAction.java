/*
 * Creates a new judge, commits it, tells the add listener about it and then opens the judge editor
 * on it.
 */
package raltavio.gui;

import raltavio.raltavio.data.Judge;

public class NewJudgeAction extends AbstractAction {


    private final CompetitionGUICtrl comp;
    private final AddListener<Judge> listener;


    public NewJudgeAction(CompetitionGUICtrl comp, AddListener<Judge> listener) {
	this.comp = comp;
	this.listener = listener;
    }

    protected void actionPerformed() {
	Judge j = comp.getCompetitionCtrl().newJudge();
	comp.commit();
	listener.addPerformed(j);
	comp.openJudgeEditor(j);
    }

}
