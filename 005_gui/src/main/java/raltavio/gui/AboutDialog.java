package raltavio.gui;

import raltavio.swing.Button;
import raltavio.swing.TableLayout;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutDialog extends Dialog implements HyperlinkListener {

    /**
     * Shared across instances; it stays null until a logo read succeeds, so a failed read is
     * retried by the next dialog.
     */
    private static ImageIcon icon;

    public AboutDialog() {
        super("dialog.about.title");
        TableLayout layout = new TableLayout(getContentPane(), 2, 1);
        TableLayout.Group topGroup = layout.addGroup(layout.newGroup(1, 2), 0, 0);

        if (icon == null) {
            try {
                // Resources resolve relative to this class's package; a missing logo makes the
                // read fail, which leaves the label without an image.
                BufferedImage logo = ImageIO.read(getClass().getResourceAsStream("raltavio.png"));
                icon = new ImageIcon(logo);
            } catch (Exception ex) {
            }
        }

        String aboutText;
        try {
            // The template is decoded as ISO-8859-1 and read in 1024-char chunks until read
            // returns -1; an I/O error aborts construction with an unchecked exception.
            InputStreamReader aboutIn = new InputStreamReader(getClass().getResourceAsStream("about.html"), Charset.forName("ISO-8859-1"));
            StringBuilder aboutBuf = new StringBuilder();
            char[] rbuf = new char[1024];
            while (true) {
                int rlen = aboutIn.read(rbuf, 0, rbuf.length);
                if (rlen == -1) {
                    break;
                }
                aboutBuf.append(rbuf, 0, rlen);
            }
            aboutText = aboutBuf.toString();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        String buildDate = RaltavioGUI.getRaltavio().getBuildDate();
        // Only the first eight characters of the build date are kept; a null date is shown as a
        // question mark.
        if (buildDate == null) {
            buildDate = "?";
        } else {
            buildDate = buildDate.substring(0, 8);
        }

        String javaInfo = System.getProperty("java.vendor") + " " + System.getProperty("java.version");

        aboutText = aboutText.replace("__VERSION__", RaltavioGUI.getRaltavio().getVersion());
        aboutText = aboutText.replace("__BUILDDATE__", buildDate);
        aboutText = aboutText.replace("__COPYRIGHT__", RaltavioGUI.getRaltavio().getCopyright());
        aboutText = aboutText.replace("__RESERVED__", RaltavioGUI.getString("copyright.reserved"));
        aboutText = aboutText.replace("__JAVA__", javaInfo);

        // __UPDATE__ is replaced on both branches, either with a bold paragraph linking to the
        // update site or with nothing, so the marker never shows.
        if (RaltavioGUI.isUpdateAvailable()) {
            String updateSite = RaltavioGUI.getUpdateSite();
            String updateText = RaltavioGUI.formatString("msg.update_available", "<br><a href=\"" + updateSite + "\">" + updateSite + "</a>");
            aboutText = aboutText.replace("__UPDATE__", "<p><b>" + updateText + "</b></p>");
        } else {
            aboutText = aboutText.replace("__UPDATE__", "");
        }

        JLabel iconLabel = topGroup.addComponent(new JLabel(icon));
        iconLabel.setAlignmentY(0);

        JEditorPane display = topGroup.addComponent(new JEditorPane("text/html", aboutText));
        // The pane fires hyperlink events only while it is non-editable, and this dialog handles
        // them in hyperlinkUpdate.
        display.setEditable(false);
        display.setBorder(new EmptyBorder(0, 0, 0, 0));
        display.addHyperlinkListener(this);

        TableLayout.Group buttonsGroup = layout.addGroup(layout.newGroup(1, 2), 1, 0);
        // LogAction gets the resource key action.AboutDialog.Log from its own class name and its
        // enclosing class name.
        buttonsGroup.addComponent(new Button(ActionFactory.newPlainAction(new LogAction())), 0, 0);
        createClose(layout, buttonsGroup, 0, 1);
        buttonsGroup.setAlignmentX(1f);

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent event) {
        // Only ACTIVATED (clicked) events open a browser; hover ENTERED and EXITED events are
        // ignored. Bad URIs and browse failures are dropped without a message.
        if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType())) {
            try {
                Desktop.getDesktop().browse(event.getURL().toURI());
            } catch (URISyntaxException | IOException ex) {
            }
        }
    }

    private final class LogAction implements Runnable {

        @Override
        public void run() {
            try {
                Desktop.getDesktop().open(new File(RaltavioGUI.INSTANCE.getLogFileName()));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

}
