/*
 * Lets a hosted panel report that it closed or that its title changed.
 */
package raltavio.gui;

import java.awt.Component;

public interface PanelHost {

    void panelClosed(Component panel);
    void updatePanelTitle(Component panel, String title);

}
