package raltavio.gui;

import raltavio.raltavio.data.Diver;
import raltavio.swing.WrapListCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ListCellRenderer;

/** A list cell renderer for divers, which shows invalid divers with a red background.
 */
public class InvDiverListCellRenderer extends WrapListCellRenderer
{
    public InvDiverListCellRenderer(ListCellRenderer wrapped)
    {
        super(wrapped);
    }

    @Override
    public Component transform(Component c, Object v)
    {
        // An empty cell (null value) keeps the background of the wrapped renderer.
        if (v != null && ((Diver)v).isInvalid())
            c.setBackground(Color.RED);
        return c;
    }
}
