package raltavio.gui.prt;

/**
 * Listener of changes in the configured printers.
 */
public interface PrinterChangeListener {

    /**
     * Printers were added or removed.
     */
    void printersChanged();

    /**
     * A printer's settings changed.
     *
     * @param printer changed printer
     */
    void printerChanged(Printer printer);

}
