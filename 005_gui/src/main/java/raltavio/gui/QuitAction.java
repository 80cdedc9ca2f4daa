/*
 * A shared quit action; both the action and the static quit method hand off to the application
 * singleton's quit.
 */
package raltavio.gui;

public class QuitAction extends AbstractAction
{
	public static final QuitAction INSTANCE = new QuitAction();

	protected void actionPerformed()
	{
		quit();
	}

	public static void quit() 
	{
		RaltavioGUI.INSTANCE.quit();
	}
}
