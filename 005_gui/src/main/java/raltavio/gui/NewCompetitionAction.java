/*
 * Menu action that starts a new, empty competition in the shared main window.
 */
package raltavio.gui;

public class NewCompetitionAction extends AbstractAction
{
public static final NewCompetitionAction INSTANCE =
	new NewCompetitionAction();

protected void actionPerformed()
	{ RaltavioGUI.getMainWindow().newCompetition(); }
}
