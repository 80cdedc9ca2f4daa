package raltavio.gui;

/**
 * Identifies what the current print settings belong to.
 */
public interface PrintSettingsSource {

    /**
     * The source of the current print settings.
     */
    Object getPrtSource();
    /**
     * The name of the report of the current print settings.
     */
    String getPrtReport();

}
