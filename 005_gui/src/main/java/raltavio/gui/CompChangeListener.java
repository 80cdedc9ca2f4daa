/*
 * Callback receiving competition data change events through compChanged.
 */
package raltavio.gui;

import raltavio.ui.event.CompetitionDataEvent;

public interface CompChangeListener {

    void compChanged(CompetitionDataEvent event);

}
