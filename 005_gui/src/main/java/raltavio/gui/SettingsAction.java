/*
 * A shared action instance that opens the main window's settings.
 */
package raltavio.gui;

public class SettingsAction extends AbstractAction
{
  public static final SettingsAction INSTANCE = new SettingsAction();

  @Override
  protected void actionPerformed()
  {
    RaltavioGUI.getMainWindow().openSettings();
  }
}
