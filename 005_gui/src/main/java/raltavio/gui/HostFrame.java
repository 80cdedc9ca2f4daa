package raltavio.gui;

import raltavio.swing.TableLayout;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

/** A top-level frame which hosts a {@link CloseablePane}. It implements a number
 * of widely used WindowListener methods you generally don't need to worry about.
 */
public abstract class HostFrame<T extends CloseablePane> extends JFrame implements WindowListener, PanelHost
{
    /** The pane which this frame is hosting. It is set in {@link #init(CloseablePane,String,boolean)}. */
    protected T panel;
    
    /**
     * Registers itself so window events reach the pane via windowClosing, and takes the
     * application-wide window icon.
     */
    protected HostFrame()
    {
        addWindowListener(this);
        setIconImage(RaltavioGUI.INSTANCE.getWindowIcon());
    }
    
    /** Configures this frame by putting the given pane in it, setting the title,
     * packing the frame and finally making it visible. You have to call this
     * method (generally from the constructor of the derived class) to fully
     * initialize the object.
     */
    protected void init(T panel, String title, boolean containerGaps)
    {
        setTitle(title);
        this.panel = panel;
        // The frame must not close itself: the close button only goes through windowClosing, which
        // disposes only if the pane agrees.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        TableLayout layout = new TableLayout(getContentPane(), 1, 1);
        
        layout.getRootGroup().setContainerGaps(containerGaps);
        layout.addComponent((Component)panel, 0, 0);
        // Packs before showing so the first visible size is the preferred size of the hosted pane.
        pack();
        setVisible(true);
    }
    
    public T getPanel()
    {
        return panel;
    }
    
    /* ---------- PanelHost ---------- */
    public void panelClosed(Component c)
    {
        // Disposes without asking the pane, because the pane itself reports that it has closed.
        dispose();
    }
    
    public void updatePanelTitle(Component c, String title)
    {
        setTitle(title);
    }
    
    /* ---------- WindowListener ---------- */
    
    public void windowActivated(WindowEvent e)
    { }

    public void windowClosed(WindowEvent e)
    { }

    public void windowClosing(WindowEvent e)
    {
        // Only dispose the window if the pane agrees to be closed.
        if (panel.closePane())
            dispose();
    }

    public void windowDeactivated(WindowEvent e)
    { }

    public void windowDeiconified(WindowEvent e)
    { }

    public void windowIconified(WindowEvent e)
    { }

    public void windowOpened(WindowEvent e)
    { }

    /** A convenience method which calls the {@link CloseablePane#closePane()} method
     * of the contained pane and disposes the frame if the pane agreed to be closed.
     * @see #windowClosing(WindowEvent)
     */
    public void close()
    {
        // Same rule as windowClosing: a pane that refuses to close keeps the frame open.
        if (panel.closePane())
            dispose();
    }
}
