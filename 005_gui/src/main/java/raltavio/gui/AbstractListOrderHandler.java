/*
 * Adapts list reorder events to the action path and exposes the event in orderEvent while the
 * subclass hook runs; the field is cleared after a normal return.
 */
package raltavio.gui;

import raltavio.swing.ListOrderEvent;
import raltavio.swing.ListOrderHandler;

import java.awt.event.ActionEvent;

public class AbstractListOrderHandler extends AbstractActionListener implements ListOrderHandler {

    protected ListOrderEvent orderEvent;

    @Override
    public final void changeListOrder(ListOrderEvent event) {
        orderEvent = event;
        actionPerformed(new ActionEvent(this, 0, ""));
        orderEvent = null;
    }

}
