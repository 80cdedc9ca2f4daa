/*
 * Callback for a changed entity, registered per entity class with the competition controller.
 */
package raltavio.gui;

import raltavio.ui.event.EntityChangedEvent;

public interface EntityChangeListener
{
  public void entityChanged( EntityChangedEvent chg );
}
