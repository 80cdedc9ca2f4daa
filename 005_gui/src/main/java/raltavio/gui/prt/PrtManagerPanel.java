/*
 * Swing panel for viewing and editing printer definitions: it lists the printers, lets the user
 * add and delete non-builtin ones, and edits the selected printer's name, output format and placed
 * images. Selecting a printer in printerList calls selectPrinter, which fills the name field, the
 * format combo and the image list. Selecting an image fills the position and unit controls through
 * ImgSelListener, and each edit goes straight to the current Printer or ImageInfo. The fields
 * curPrt and changingList tie the listeners together. The constructor registers the panel for
 * printer notifications, printersChanged rebuilds the list and restores or clears the selection,
 * and closePane removes the registration.
 */
package raltavio.gui.prt;

import raltavio.gui.AbstractAction;
import raltavio.gui.AbstractAction1;
import raltavio.gui.CloseablePane;
import raltavio.gui.RaltavioGUI;
import raltavio.gui.Heading;
import raltavio.gui.Label;
import raltavio.gui.ToStringCmp;
import raltavio.report.print.spdl.LengthUnit;
import raltavio.swing.Button;
import raltavio.swing.CheckBox;
import raltavio.swing.ComboBox;
import raltavio.swing.DoubleField;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.TableLayout;
import raltavio.swing.TextField;
import raltavio.swing.WidthManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
  *  Panel for managing printer definitions.
  */
public class PrtManagerPanel extends JPanel implements PrinterChangeListener, CloseablePane {
    /**
     * Printers sorted by toString order; a user selection here drives selectPrinter or
     * clearPrinter through PrtSelListener.
     */
    private final ListComponent printerList;
    /**
     * Enabled only while a non-builtin printer is shown: selectPrinter passes its editable flag,
     * and clearPrinter and printersChanged turn it off.
     */
    private final DelPrtAction delAction;

    private final TextField nameField;
    private final ComboBox formatField;
    /**
     * Images of the current printer; its selection decides which ImageInfo the detail controls
     * below read and write.
     */
    private final ListComponent imgList;
    /**
     * Its enabled state also decides whether the image detail controls may be edited, since
     * ImgSelListener copies it to each of them.
     */
    private final NewImgAction newImgAction;
    private final DelImgAction delImgAction;
    private final CheckBox imgPage1;
    private final DoubleField imgLeft;
    private final DoubleField imgTop;
    private final DoubleField imgWidth;
    private final DoubleField imgHeight;
    private final ComboBox imgLeftU;
    private final ComboBox imgTopU;
    private final ComboBox imgWidthU;
    private final ComboBox imgHeightU;

    /**
     * Printer shown in the edit area, or null when none is selected; the name, format and image
     * listeners write their edits to it.
     */
    private Printer curPrt;

    //  flag to ignore events during list updates
    private boolean changingList;

    //  entry of the format combo box; a null id stands for "select a file"
    private static final class FormatChoice {
        /**
         * Report printer id this entry selects; for a file-based format it is the whole id
         * including the file: prefix.
         */
        final String id;
        final String name;

        FormatChoice(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Equality and hash use only id, so entries with the same id match whatever their names,
         * and all null-id entries are equal.
         */
        @Override
        public int hashCode() {
            return this.id == null ? 0 : this.id.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if( other instanceof FormatChoice ) {
                FormatChoice that = (FormatChoice)other;
                if( this.id == null )
                    return that.id == null;
                else
                    return this.id.equals(that.id);
            }
            return false;
        }

        /**
         * The select-file entry ignores name and shows a localized label instead.
         */
        @Override
        public String toString() {
            if( this.id != null )
                return this.name;
            else
                return RaltavioGUI.getString("prtman.selectFile.label");
        }
    }

    /**
     * Builds the layout with every edit and image control disabled, then loads the printer list
     * and registers for printer change notifications, which closePane later removes.
     */
    public PrtManagerPanel() {
        TableLayout layout = new TableLayout(this, 1, 2);

        //  select and add/rem printers
        TableLayout.Group prtsGroup = layout.addGroup(layout.newGroup(4, 1), 0, 0);

        //  box for selecting printer
        printerList = new ListComponent(new ArrayList<>(0), 20, null);
        printerList.setSelectAction(new PrtSelListener());
        printerList.setName("prtman.printers");
        printerList.setListCellFormat(PrtListCellFormat.INSTANCE);
        JScrollPane prtListSP = (JScrollPane)prtsGroup.addComponent(
                printerList.createScrollPane(15), 1, 0);
        prtsGroup.addComponent(new Heading(printerList), 0, 0);

        //  buttons - add and delete
        Button addButton = (Button)prtsGroup.addComponent(
                new Button(new AddPrtAction()), 2, 0);
        Button delButton = (Button)prtsGroup.addComponent(
                new Button(delAction = new DelPrtAction()), 3, 0);
        delAction.setEnabled(false);
        WidthManager.layoutPreferredWidth(new JComponent[] {
                prtListSP, addButton, delButton });

        //  edit the selected printer

        TableLayout.Group editGroup0 = layout.addGroup(layout.newGroup(2, 1), 0, 1);
        //  upper part of edit group
        TableLayout.Group editGroup =
            editGroup0.addGroup(layout.newGroup(2, 2), 0, 0);

        //  printer name
        nameField = (TextField)editGroup.addComponent(new TextField("prtman.name", null, 30, 100, new NameListener()), 0, 1);
        editGroup.addComponent(new Label(nameField), 0, 0);
        nameField.setEditable(false);

        //  printer format
        formatField = (ComboBox)editGroup.addComponent(
                new ComboBox("prtman.format", new FormatChoice[0], null, 60, new FormatActionListener()),
                1, 1);
        editGroup.addComponent(new Label(formatField), 1, 0);
        formatField.setEnabled(false);

        //  lower part of edit group
        TableLayout.Group imgGroup =
            editGroup0.addGroup(layout.newGroup(3, 2), 1, 0);

        //  list of images
        imgList = new ListComponent(new ArrayList<>(0), 20, null);
        imgList.setSelectAction(new ImgSelListener());
        imgList.setName("prtman.images");
        imgGroup.addComponent(imgList.createScrollPane(6), 1, 0);
        imgGroup.addComponent(new Heading(imgList), 0, 0);

        //  new/del image buttons
        TableLayout.Group imgCtrlGroup =
            imgGroup.addGroup(layout.newGroup(1, 2), 2, 0);
        Button addImgButton = (Button)imgCtrlGroup.addComponent(
                new Button(newImgAction = new NewImgAction()), 0, 0);
        Button delImgButton = (Button)imgCtrlGroup.addComponent(
                new Button(delImgAction = new DelImgAction()), 0, 1);
        WidthManager.layoutPreferredWidth(new JComponent[] {
                addImgButton, delImgButton });

        //  info about selected image
        TableLayout.Group imgInfoGroup0 = imgGroup.addGroup(
                layout.newGroup(2, 1), 1, 1);
        TableLayout.Group imgInfoGroup =
            imgInfoGroup0.addGroup(layout.newGroup(5, 3), 0, 0);
        imgInfoGroup.addComponent(new Heading("prtman.img.pos"), 0, 1);
        imgInfoGroup.addComponent(new Heading("prtman.img.unit"), 0, 2);
        ImgPosListener imgPosListener = new ImgPosListener();
        ImgUnitListener imgUnitListener = new ImgUnitListener();
        imgLeft = (DoubleField)imgInfoGroup.addComponent(
                new DoubleField("prtman.img.left", 0., imgPosListener), 1, 1);
        imgInfoGroup.addComponent(new Label(imgLeft), 1, 0);
        imgLeftU = (ComboBox)imgInfoGroup.addComponent(
                new ComboBox("prtman.img.leftu", LengthUnit.values(), null, imgUnitListener), 1, 2);
        imgTop = (DoubleField)imgInfoGroup.addComponent(
                new DoubleField("prtman.img.top", 0., imgPosListener), 2, 1);
        imgInfoGroup.addComponent(new Label(imgTop), 2, 0);
        imgTopU = (ComboBox)imgInfoGroup.addComponent(
                new ComboBox("prtman.img.topu", LengthUnit.values(), null, imgUnitListener), 2, 2);
        imgWidth = (DoubleField)imgInfoGroup.addComponent(
                new DoubleField("prtman.img.width", 0., imgPosListener), 3, 1);
        imgInfoGroup.addComponent(new Label(imgWidth), 3, 0);
        imgWidthU = (ComboBox)imgInfoGroup.addComponent(
                new ComboBox("prtman.img.widthu", LengthUnit.values(), null, imgUnitListener), 3, 2);
        imgHeight = (DoubleField)imgInfoGroup.addComponent(
                new DoubleField("prtman.img.height", 0., imgPosListener), 4, 1);
        imgInfoGroup.addComponent(new Label(imgHeight), 4, 0);
        imgHeightU = (ComboBox)imgInfoGroup.addComponent(
                new ComboBox("prtman.img.heightu", LengthUnit.values(), null, imgUnitListener), 4, 2);
        imgPage1 = (CheckBox)imgInfoGroup0.addComponent(
                new CheckBox(new ImgPage1Action()), 1, 0);

        // The image detail controls stay disabled until ImgSelListener sees a selected image.
        imgPage1.setEnabled(false);
        imgLeft.setEnabled(false);
        imgLeftU.setEnabled(false);
        imgTop.setEnabled(false);
        imgTopU.setEnabled(false);
        imgWidth.setEnabled(false);
        imgWidthU.setEnabled(false);
        imgHeight.setEnabled(false);
        imgHeightU.setEnabled(false);
        newImgAction.setEnabled(false);
        delImgAction.setEnabled(false);

        // Fills the list once. Since curPrt is still null here, indexOf finds no row and this also
        // runs clearPrinter.
        printersChanged();
        Printer.addPrinterChangeListener(this);
    }

    /**
     * Undoes the registration made in the constructor so this panel stops receiving printer
     * notifications; returning true lets the pane close.
     */
    @Override
    public boolean closePane() {
        Printer.removePrinterChangeListener(this);
        return true;
    }

    /**
     * Resets the edit area to its no-printer state: an empty read-only name, an empty disabled
     * format combo, both image buttons off and an empty image list.
     */
    void clearPrinter() {
        this.curPrt = null;
        this.delAction.setEnabled(false);
        this.nameField.setText(null);
        this.nameField.setEditable(false);
        this.formatField.setSelectedIndex(-1);
        this.formatField.setEnabled(false);
        this.formatField.setItems(new FormatChoice[0]);
        this.newImgAction.setEnabled(false);
        this.delImgAction.setEnabled(false);
        this.imgList.setList(new ArrayList<ImageInfo>(0));
        this.imgList.setSelectedIndex(-1);
    }

    /**
     * Loads a printer into the edit area. Builtin printers can be viewed but not renamed,
     * reformatted or deleted, while adding images is enabled for both kinds.
     */
    void selectPrinter(Printer printer) {
        this.curPrt = printer;

        boolean editable = ! this.curPrt.isBuiltin();

        this.delAction.setEnabled(editable);
        this.nameField.setText(printer.getName());
        this.nameField.setEditable(editable);

        List<FormatChoice> formatChoices = new ArrayList<>();
        FormatChoice formatChoice;
        // A builtin printer offers only its own id as a format, so the combo shows just that one
        // entry and selects it.
        if( this.curPrt.isBuiltin() ) {
            formatChoices.add(new FormatChoice(this.curPrt.getReportPrinterId(), this.curPrt.getName()));
            formatChoice = formatChoices.get(0);
        } else {
            // For an editable printer the choices are each builtin printer's id, then the
            // printer's own file-based id if it has one, then the select-file entry. formatChoice
            // stays null when the current id matches none of these.
            formatChoice = null;
            String rpid = this.curPrt.getReportPrinterId();
            for( Printer p : Printer.getBuiltinPrinters() ) {
                FormatChoice builtinFormatChoice = new FormatChoice(p.getReportPrinterId(), p.getName());
                formatChoices.add(builtinFormatChoice);
                if( rpid.equals(builtinFormatChoice.id) )
                    formatChoice = builtinFormatChoice;
            }
            // substring(5) strips the five-character file: prefix, so the id file:/x/a.xsl is
            // listed as /x/a.xsl.
            if( rpid.startsWith("file:") )
                formatChoices.add(formatChoice = new FormatChoice(rpid, rpid.substring(5)));
            formatChoices.add(new FormatChoice(null, null));
        }

        this.formatField.setEnabled(editable);
        this.formatField.setItems(formatChoices);
        this.formatField.setSelectedItem(formatChoice);
        // The image selection is cleared before the list is replaced, so no ImageInfo of the
        // previous printer stays selected.
        this.imgList.setSelectedIndex(-1);
        this.imgList.setList(printer.getImages());

        this.newImgAction.setEnabled(true);
    }

    /**
     * Changes to a single printer are not handled; only printersChanged refreshes the panel.
     */
    @Override
    public void printerChanged(Printer p) { }

    /**
     * Copies the printers and sorts them by toString. changingList keeps PrtSelListener from
     * reacting to selection changes during setList, and the finally block resets it even if
     * setList throws.
     */
    @Override
    public void printersChanged() {
        List<Printer> printers = new ArrayList<>(Printer.getPrinters());
        Collections.sort(printers, ToStringCmp.INSTANCE);
        try {
            this.changingList = true;
            this.printerList.setList(printers);
        } finally {
            this.changingList = false;
        }

        // If the current printer is no longer among the printers, the edit area is cleared;
        // otherwise its row is selected again in the rebuilt list.
        int prtIndex = printers.indexOf(this.curPrt);
        if( prtIndex == -1 ) {
            this.delAction.setEnabled(false);
            clearPrinter();
        } else
            this.printerList.setSelectedIndex(prtIndex);
    }

    private final class PrtSelListener extends AbstractAction1 {
        /**
         * Reacts only to user selection. No selection clears the edit area, and reselecting the
         * current printer is skipped so its fields are not reloaded.
         */
        @Override
        protected void actionPerformed() {
            if( changingList )
                return;
            Printer p = (Printer)printerList.getSelectedValue();
            if( p == null )
                clearPrinter();
            else if( ! p.equals(curPrt) )
                selectPrinter(p);
        }
    }

    //  add a new empty printer
    private final class AddPrtAction extends AbstractAction {
        AddPrtAction() {
            super("prtman.newprt");
        }
        /**
         * The row index comes from the list's current contents, so the new printer's row is
         * selected only if printerList already holds it.
         */
        @Override
        protected void actionPerformed() {
            Printer newPrt = Printer.newPrinter();
            selectPrinter(newPrt);
            printerList.setSelectedIndex(printerList.getList().indexOf(newPrt));
        }
    }

    //  remove a printer
    private final class DelPrtAction extends AbstractAction {
        DelPrtAction() {
            super("prtman.delprt");
        }
        /**
         * Only removes the printer; the list and the edit area change when printersChanged runs.
         */
        @Override
        protected void actionPerformed() {
            if( curPrt != null )
                curPrt.remove();
        }
    }

    /**
     * Shows a localized unnamed label for printers whose name is null or empty.
     */
    private static final class PrtListCellFormat implements ListCellFormat {
        static final PrtListCellFormat INSTANCE = new PrtListCellFormat();
        @Override
        public Object formatCell(Object cell) {
            String name = ((Printer)cell).getName();
            if( name == null || name.length() == 0 )
                name = RaltavioGUI.getString("label.unnamed");
            return name;
        }
    }

    //  set name of printer
    private final class NameListener extends AbstractAction1 {
        /**
         * Stores the field text as the printer name, with a null text stored as an empty string;
         * the field is editable only for non-builtin printers.
         */
        @Override
        protected void actionPerformed() {
            String name = nameField.getText();
            if( name == null )
                name = "";
            curPrt.setName(name);
        }
    }

    //  set format
    private final class FormatActionListener extends AbstractAction1 {
        /**
         * Ignores events with no selected entry, no current printer or a builtin printer.
         */
        @Override
        protected void actionPerformed() {
            FormatChoice fmt = (FormatChoice)formatField.getSelectedItem();
            if( fmt == null )
                return;
            if( curPrt == null || curPrt.isBuiltin() )
                return;
            // The select-file entry opens an XSLT file dialog, and a chosen file becomes the id
            // file: plus its path. selectPrinter then rebuilds the combo so it lists and selects
            // that file entry. On cancel it reselects the entry for the unchanged id.
            if( fmt.id == null ) {
                //  select an XSLT file
                File xsltFile = RaltavioGUI.getFileLoad(
                        "fdialog.select_file.title", "prtman.xslt_dir", "xslt",
                        "files.xslt_filter");
                if( xsltFile != null )
                    curPrt.setReportPrinterId("file:" + xsltFile.getPath());
                selectPrinter(curPrt);
                return;
            } else if( fmt.id.equals(curPrt.getReportPrinterId()) )
                return;
            // Reached only for a different builtin format; choosing the id already in use returns
            // before this.
            curPrt.setReportPrinterId(fmt.id);
            newImgAction.setEnabled(true);
        }
    }

    private final class NewImgAction extends AbstractAction {
        NewImgAction() {
            super("prtman.newimg");
        }
        /**
         * Adds an image only after ImageIO can read the file. A read error or an unrecognized
         * format shows an error dialog and adds nothing.
         */
        @Override
        protected void actionPerformed() {
            if( curPrt == null )
                return;
            File imgFile = RaltavioGUI.getFileLoad(
                    "fdialog.select_image.title", "prtman.image_dir", null, null);
            if( imgFile != null ) {
                //  check for a valid image
                BufferedImage image;
                try {
                    image = ImageIO.read(imgFile);
                } catch( IOException ex ) {
                    RaltavioGUI.showErrorDialog("error.open",
                            imgFile.getPath(), ex.getLocalizedMessage());
                    return;
                }
                if( image == null ) {
                    RaltavioGUI.showErrorDialog("error.imgfmt");
                    return;
                }

                ImageInfo ii = curPrt.newImage(imgFile.getPath());
                // All four measures start in millimeters; the position is not set here.
                ii.setXUnit(LengthUnit.MILLIMETER);
                ii.setYUnit(LengthUnit.MILLIMETER);
                ii.setWidthUnit(LengthUnit.MILLIMETER);
                ii.setHeightUnit(LengthUnit.MILLIMETER);
                // The size treats the image as 100 pixels per inch: 25.4 mm per inch divided by
                // 100, so a 400 by 200 pixel image becomes 101.6 by 50.8 mm.
                double w = image.getWidth() * 25.4;
                double h = image.getHeight() * 25.4;
                ii.setWidth(w / 100);
                ii.setHeight(h / 100);
                // Reloads the list from the printer so it holds the new entry before that entry is
                // selected.
                imgList.setList(curPrt.getImages());
                //  select the new image
                imgList.setSelectedValue(ii, true);
            }
        }
    }

    private final class DelImgAction extends AbstractAction {
        DelImgAction() {
            super("prtman.delimg");
        }
        @Override
        protected void actionPerformed() {
            ImageInfo ii = (ImageInfo)imgList.getSelectedValue();
            if( ii != null ) {
                curPrt.removeImage(ii);
                // Clears the selection before the list is reloaded, so the removed image is no
                // longer selected.
                imgList.setSelectedIndex(-1);
                imgList.setList(curPrt.getImages());
            }
        }
    }

    private final class ImgSelListener extends AbstractAction1 {
        /**
         * With an image selected, the detail controls are enabled only if newImgAction is, then
         * filled from the image. With none, the numbers are zeroed, the unit combos are left with
         * no selection, and everything is disabled along with delete.
         */
        @Override
        protected void actionPerformed() {
            ImageInfo ii = (ImageInfo)imgList.getSelectedValue();
            if( ii != null ) {
                imgPage1.setEnabled(newImgAction.isEnabled());
                imgLeft.setEnabled(newImgAction.isEnabled());
                imgLeftU.setEnabled(newImgAction.isEnabled());
                imgTop.setEnabled(newImgAction.isEnabled());
                imgTopU.setEnabled(newImgAction.isEnabled());
                imgWidth.setEnabled(newImgAction.isEnabled());
                imgWidthU.setEnabled(newImgAction.isEnabled());
                imgHeight.setEnabled(newImgAction.isEnabled());
                imgHeightU.setEnabled(newImgAction.isEnabled());
                imgPage1.setSelected(ii.getFirstPageOnly());
                imgLeft.setValue(ii.getX());
                imgTop.setValue(ii.getY());
                imgWidth.setValue(ii.getWidth());
                imgHeight.setValue(ii.getHeight());
                imgLeftU.setSelectedItem(ii.getXUnit());
                imgTopU.setSelectedItem(ii.getYUnit());
                imgWidthU.setSelectedItem(ii.getWidthUnit());
                imgHeightU.setSelectedItem(ii.getHeightUnit());
                delImgAction.setEnabled(true);
            } else {
                imgPage1.setEnabled(false);
                imgLeft.setValue(0.);
                imgTop.setValue(0.);
                imgWidth.setValue(0.);
                imgHeight.setValue(0.);
                imgLeftU.setSelectedIndex(-1);
                imgTopU.setSelectedIndex(-1);
                imgWidthU.setSelectedIndex(-1);
                imgHeightU.setSelectedIndex(-1);
                imgPage1.setSelected(false);
                imgLeft.setEnabled(false);
                imgLeftU.setEnabled(false);
                imgTop.setEnabled(false);
                imgTopU.setEnabled(false);
                imgWidth.setEnabled(false);
                imgWidthU.setEnabled(false);
                imgHeight.setEnabled(false);
                imgHeightU.setEnabled(false);
                delImgAction.setEnabled(false);
            }
        }
    }

    private final class ImgPage1Action extends AbstractAction {
        ImgPage1Action() {
            super("prtman.page1");
        }
        /**
         * Copies the checkbox state to the selected image; nothing happens without a selection.
         */
        @Override
        protected void actionPerformed() {
            ImageInfo ii = (ImageInfo)imgList.getSelectedValue();
            if( ii != null )
                ii.setFirstPageOnly(imgPage1.isSelected());
        }
    }

    private final class ImgPosListener extends AbstractAction1 {
        /**
         * Shared by the four coordinate fields. The field's name, set in the constructor, picks
         * which value of the selected image receives the number, so renaming a field means
         * changing the matching string here.
         */
        @Override
        protected void internalActionPerformed(Object source_) {
            ImageInfo ii = (ImageInfo)imgList.getSelectedValue();
            if( ii != null ) {
                String source = ((DoubleField)source_).getName();
                double value = ((DoubleField)source_).getValue();
                if( source.equals("prtman.img.left") )
                    ii.setX(value);
                else if( source.equals("prtman.img.top") )
                    ii.setY(value);
                else if( source.equals("prtman.img.width") )
                    ii.setWidth(value);
                else if( source.equals("prtman.img.height") )
                    ii.setHeight(value);
            }
        }
    }

    private final class ImgUnitListener extends AbstractAction1 {
        /**
         * Shared by the four unit combos and dispatched by combo name in the same way as
         * ImgPosListener.
         */
        @Override
        protected void internalActionPerformed(Object source_) {
            ImageInfo ii = (ImageInfo)imgList.getSelectedValue();
            if( ii != null ) {
                String source = ((ComboBox)source_).getName();
                LengthUnit value = (LengthUnit)((ComboBox)source_).getSelectedItem();
                // A null unit, as left by setSelectedIndex(-1) in ImgSelListener, is not written
                // to the image.
                if( value != null ) {
                    if( source.equals("prtman.img.leftu") )
                        ii.setXUnit(value);
                    else if( source.equals("prtman.img.topu") )
                        ii.setYUnit(value);
                    else if( source.equals("prtman.img.widthu") )
                        ii.setWidthUnit(value);
                    else if( source.equals("prtman.img.heightu") )
                        ii.setHeightUnit(value);
                }
            }
        }
    }
}
