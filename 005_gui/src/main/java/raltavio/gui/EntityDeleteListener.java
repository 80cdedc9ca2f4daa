/*
 * Callback for a deleted entity, registered per entity class with the competition controller.
 */
package raltavio.gui;

import raltavio.ui.event.EntityDeletedEvent;

public interface EntityDeleteListener
{
  public void entityDeleted( EntityDeletedEvent del );
}
