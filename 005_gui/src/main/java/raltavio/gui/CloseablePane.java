/*
 * Contract for panes that can be asked to close via closePane, returning a boolean.
 */
package raltavio.gui;

public interface CloseablePane {

    boolean closePane();

}
