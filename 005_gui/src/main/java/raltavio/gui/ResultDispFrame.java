/*
 * A frame that hosts the result display panel for one event, titled from the panel, kept on top
 * when the results on-top property is set.
 */
package raltavio.gui;

import raltavio.raltavio.data.Event;

public class ResultDispFrame extends HostFrame<ResultDispPanel>
{
	public ResultDispFrame(CompetitionGUICtrl comp, Event event)
	{
		final ResultDispPanel results = new ResultDispPanel(this, comp, event);
		init(results, results.getTitle(), false);
		setAlwaysOnTop(RaltavioGUI.getBooleanProp("results.window.on_top"));
	}
}
