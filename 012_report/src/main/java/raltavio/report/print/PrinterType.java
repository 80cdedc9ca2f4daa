/*
 * The two printer kinds: drawing through graphics or writing to a stream.
 */
package raltavio.report.print;

public enum PrinterType {
    GRAPHICS,
    STREAM
}
