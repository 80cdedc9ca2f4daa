/*
 * Hosts a results input panel in its own frame, titled by the panel; a property decides whether it
 * stays on top.
 */
package raltavio.gui;

public class ResultsInputFrame extends HostFrame<ResultsInputPanel>
{
    public ResultsInputFrame(CompetitionGUICtrl comp)
    {
        ResultsInputPanel panel = new ResultsInputPanel(this, comp);
        init(panel, panel.getTitle(), false);
        setAlwaysOnTop(RaltavioGUI.getBooleanProp("results.window.on_top"));
    }
}
