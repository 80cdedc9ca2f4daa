/*
 * Callback told which competition GUI controller was closed.
 */
package raltavio.gui;

public interface CompCloseListener {

    void compClosed(CompetitionGUICtrl comp);

}
