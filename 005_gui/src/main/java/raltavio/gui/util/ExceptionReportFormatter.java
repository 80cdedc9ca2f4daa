/*
 * Formats an error report from the innermost cause of a throwable: its toString, then only the
 * stack frames whose class names start with the listed package prefixes.
 */
package raltavio.gui.util;

public class ExceptionReportFormatter {
	
	public ExceptionReportFormatter() {
	}

	public String formatException(Throwable throwable) {
		Throwable root = throwable;
		while (root.getCause() != null) {
			root = root.getCause();
		}
		StringBuilder buf = new StringBuilder(500);
		buf.append(root.toString());
		if (root.getStackTrace() != null) {
			for (StackTraceElement ste : root.getStackTrace()) {
				String cls = ste.getClassName();
				if (cls.startsWith("raltavio") || cls.startsWith("dcdb") || cls.startsWith("dcel") || cls.startsWith("fi.huusko")) {
					buf.append("\n   ").append(ste);
				}
			}
		}
		return buf.toString();
	}

}
