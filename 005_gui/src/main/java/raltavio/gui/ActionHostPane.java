/*
 * Lets a pane supply the list of actions it hosts through getPaneActions.
 */
package raltavio.gui;

import java.util.List;

import javax.swing.Action;

public interface ActionHostPane {

    List<Action> getPaneActions();

}
