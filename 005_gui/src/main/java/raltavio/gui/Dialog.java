/*
 * Base for modal dialogs that belong to a frame and close on Escape. Subclasses lay out their
 * content with TableLayout and then add either an OK/Cancel pair or a single Close button, aligned
 * to the right of their own group. OK and Close both lead to dialogApproved, while Cancel and
 * Escape lead to dialogCanceled. By default both hooks just dispose the dialog, and subclasses
 * override them to act on the result.
 */
package raltavio.gui;

import raltavio.swing.Button;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;

import java.awt.Component;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class Dialog
  extends JDialog
{
  /**
   * Assigned only in createOkCancel, so setOkEnabled needs that call first.
   */
  private OkAction okAction;

  public Dialog( final Component onComponent, String titleKey )
  {
    // The owner is the nearest JFrame that contains onComponent, and the title key is turned into
    // localized text.
    super( (JFrame) SwingUtilities.getAncestorOfClass( JFrame.class, onComponent ), RaltavioGUI.getString(titleKey), true );
    CloseAction closer = new CloseAction();
    getRootPane().getActionMap().put(closer,closer);
    // Escape anywhere inside the dialog runs CloseAction, which cancels.
    getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke("ESCAPE"), closer );
  }

  public Dialog( String titleKey )
  {
    super( RaltavioGUI.getMainWindow().getFrame(), RaltavioGUI.getString(titleKey), true );
    CloseAction closer = new CloseAction();
    getRootPane().getActionMap().put( closer, closer );
    getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke("ESCAPE"), closer );
  }

  protected void createOkCancel( TableLayout layout, TableLayout.Group parent, int row, int col )
  {
    createOkCancel( layout, parent, row, col, "ok", "cancel" );
  }

  protected void createOkCancel( TableLayout layout, TableLayout.Group parent, int row, int col, String okKey, String cancelKey )
  {
    TableLayout.Group group = parent.addGroup( layout.newGroup(1,2), row, col );
    Button okButton = (Button) group.addComponent( new Button(okAction = new OkAction(okKey)), 0, 0 );
    Button cancelButton = (Button) group.addComponent( new Button(new CancelAction(cancelKey)), 0, 1 );
    // Gives both buttons the same preferred width.
    WidthManager.layoutPreferredWidth( new JComponent[]{okButton,cancelButton}  );
    // Pushes the button group to the right of its cell.
    group.setAlignmentX( 1f );
    // Enter triggers OK.
    this.getRootPane().setDefaultButton( okButton );
  }

  protected void createClose( TableLayout layout, TableLayout.Group parent, int row, int col )
  {
    TableLayout.Group group = parent.addGroup( layout.newGroup(1,1), row, col );
    // Close uses OkAction, so closing counts as approval, not cancellation.
    Button okButton = (Button) group.addComponent( new Button(new OkAction("close")), 0, 0 );
    group.setAlignmentX( 1f );
    this.getRootPane().setDefaultButton( okButton );
  }

  protected void setOkEnabled( boolean enabled )
  {
    okAction.setEnabled( enabled );
  }


  /**
   * Places the dialog so its content starts about 10 pixels up and left of the pointer, with
   * negative results clamped to 2; e.g. a pointer x of 5 with a left inset of 4 gives -9, which
   * becomes 2.
   */
  public void moveToMouse()
  {
    Point pos = MouseInfo.getPointerInfo().getLocation();
    Rectangle loc = getBounds();
    Insets insets = getInsets();
    loc.x = pos.x - insets.left - 10;
    if( loc.x < 0 ) loc.x = 2;
    loc.y = pos.y - insets.top - 10;
    if( loc.y < 0 ) loc.y = 2;
    setBounds( loc );
  }
  
  
  /**
   * By default this only closes the dialog; an override that skips super leaves the dialog open.
   */
  protected void dialogApproved()
  {
    dispose();
  }
  
  protected void dialogCanceled()
  {
    dispose();
  }

  protected final class CloseAction
    extends AbstractAction
  {
    CloseAction( ) { this("close"); }
    CloseAction( String titleKey ) { super(titleKey); }
    @Override
    protected void actionPerformed()
    {
      dialogCanceled();
    }
  }

  private final class OkAction
    extends AbstractAction
  {
    OkAction( String titleKey ) { super(titleKey); }
    @Override
    protected void actionPerformed()
    {
      dialogApproved();
    }
  }
  
  private final class CancelAction
    extends AbstractAction
  {
    CancelAction( String titleKey ) { super(titleKey); }
    @Override
    protected void actionPerformed()
    {
      dialogCanceled();
    }
  }
  

  
}
