/*
 * Non-modal, always-on-top dialog for sending text to the panel by hand. It holds a 12 by 24
 * monospaced text area matching Screen, a button that blanks the display and a button that sends
 * the text through RG96Device.write, where backslash codes select colors. IO errors are logged
 * through the device host rather than thrown. When the window closes, it tells the device, so the
 * next OPEN_CONTROL creates a new window.
 */
package raltavio.io.rg96;

import raltavio.swing.Button;
import raltavio.swing.TableLayout;
import raltavio.swing.TextArea;
import raltavio.swing.WidthManager;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * LED RG 96 control window.
 */
public class RG96CtrlWnd extends JDialog
{
    private final RG96Device device;
    private final TextArea display;

    RG96CtrlWnd(RG96Device device, Window parent)
    {
        super(parent, device.name, Dialog.ModalityType.MODELESS);

        addWindowListener(new WndCloseListener());

        this.device = device;

        //
        // Build interface
        //
        TableLayout layout = new TableLayout(getContentPane(), 2, 1);
        display = new TextArea("display", "", 12, 24, null);
        // A monospaced font keeps the columns lined up as they appear on the panel.
        display.setFont(new Font("Monospaced", Font.PLAIN,
                display.getFont().getSize()));
        layout.addComponent(display.createScrollPane(12, 24, false), 0, 0);

        TableLayout.Group butGrp = layout.addGroup(layout.newGroup(1, 2), 1, 0);

        Button clearBut = (Button)butGrp.addComponent(new Button(new ClearAction()), 0, 0);
        Button dispBut = (Button)butGrp.addComponent(new Button(new DisplayAction()), 0, 1);
        butGrp.setAlignmentX(1F);

        WidthManager.layoutPreferredWidth(new JComponent[]{clearBut, dispBut});

        //
        // Display dialog
        //
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        pack();
        setResizable(false);
        setVisible(true);
        // Focus goes back to the parent window after the dialog is shown.
        parent.requestFocus();
    }

    private final class ClearAction extends AbstractAction
    {
        ClearAction()
        {
            super(RG96Driver.getString("clear"));
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                device.clear();
            }
            catch (IOException ex)
            {
                device.host.logError(device, ex.getMessage());
            }
        }
    }

    private final class DisplayAction extends AbstractAction
    {
        DisplayAction()
        {
            super(RG96Driver.getString("display"));
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            String text = display.getText();

            // Only non-null text is sent; text that fails to send is reported to the host log.
            if (text != null)
            {
                try
                {
                    device.write(text);
                }
                catch (IOException ex)
                {
                    device.host.logError(device, ex.getMessage());
                }
            }
        }
    }

    private final class WndCloseListener extends WindowAdapter
    {
        @Override
        public void windowClosed(WindowEvent event)
        {
            // Clears the device's reference, so a later OPEN_CONTROL builds a new window instead
            // of focusing a disposed one.
            device.ctrlWndClosed();
        }
    }
}
