/*
 * Opens a fresh About dialog each time the shared INSTANCE fires.
 */
package raltavio.gui;

public class AboutAction extends AbstractAction {

    public static final AboutAction INSTANCE = new AboutAction();

    @Override
    protected void actionPerformed() {
        new AboutDialog().setVisible(true);
    }

}
