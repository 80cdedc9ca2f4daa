package raltavio.gui.logging;

/**
 * Formatter of the program's log file.
 */
public class SimpleFormatter extends java.util.logging.SimpleFormatter {
}
