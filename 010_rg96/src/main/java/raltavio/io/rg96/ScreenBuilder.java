/*
 * Builds a Screen as byte rows, each starting with 0x1a, the row character '1' plus row index and
 * column '1', then a color byte and at most 24 Cp850 text columns. Call beginScreen first, then
 * line or nextLine, col, color and write calls; lineBuf holds the pending row until a line change
 * or getScreen stores it.
 */
package raltavio.io.rg96;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public final class ScreenBuilder {

	private static final byte GREEN = 0x12;
	private static final byte BROWN = 0x0F;
	private static final byte RED = 0x0E;

	/**
	 * Header, green and 24 spaces; row 2 gets row byte '3'.
	 */
	private static byte[] emptyLine(int row) {
		return new byte[] { 0x1a, (byte) ('1' + row), '1', 0x12, ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
				' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', };
	}

	private static final byte[][] EMPTY_LINES = new byte[12][];

	static {
		for (int i = 0; i < EMPTY_LINES.length; i++) {
			EMPTY_LINES[i] = emptyLine(i);
		}
	}

	private final ByteArrayOutputStream lineBuf = new ByteArrayOutputStream(48);

	private static final Charset CP850 = Charset.forName("Cp850");

	private int line;

	private int col;

	private Screen screen;

	public void beginScreen() {
		this.screen = new Screen();
		this.lineBuf.reset();
		this.line = 0;
		this.col = 0;
	}

	public Screen getScreen() {
		if (this.lineBuf.size() > 0) {
			this.screen.lines[this.line] = this.lineBuf.toByteArray();
		}
		Screen r = this.screen;
		// Another beginScreen is needed before building again.
		this.screen = null;
		for (int i = 0; i < r.lines.length; i++) {
			if (r.lines[i] == null) {
				// Rows never written come back as these shared blank rows.
				r.lines[i] = EMPTY_LINES[i];
			}
		}
		return r;
	}

	public int getLine() {
		return this.line;
	}

	public void nextLine() {
		line(this.line + 1);
	}

	public void line(int line) {
		if (this.lineBuf.size() > 0) {
			this.screen.lines[this.line] = this.lineBuf.toByteArray();
			this.lineBuf.reset();
		}
		// Each row is written once; revisiting a stored row throws.
		if (this.screen.lines[line] != null) {
			throw new IllegalStateException(line + " already filled");
		}
		this.line = line;
		this.col = 0;
	}

	// writes the line header (0x1a, row, column) if the line is still empty
	private boolean initLine() {
		if (this.lineBuf.size() == 0) {
			this.lineBuf.write(0x1a);
			this.lineBuf.write((byte) ('1' + this.line));
			this.lineBuf.write('1');
			return true;
		}
		return false;
	}

	public void red() {
		initLine();
		this.lineBuf.write(RED);
	}

	public void green() {
		initLine();
		this.lineBuf.write(GREEN);
	}

	public void brown() {
		initLine();
		this.lineBuf.write(BROWN);
	}

	private void write(byte c) {
		write(0xFF & c);
	}

	private void write(int c) {
		// A row begun by text gets green by default; an earlier color call suppresses it.
		if (initLine()) {
			green();
		}
		// Characters past column 24 are dropped.
		if (this.col >= 24) {
			return;
		}
		if (c > 127) {
			byte[] cp850 = new String(new char[] { (char) c }).getBytes(CP850);
			c = cp850[0];
		}
		this.lineBuf.write((byte) c);
		this.col++;
	}

	public void col(int col) {
		if (col == this.col) {
			return;
		}
		if (col < this.col) {
			throw new IllegalArgumentException(col + " < " + this.col);
		}
		// Padding stops at column 24, so col(30) from column 20 adds 4 spaces.
		while (this.col < col && this.col < 24) {
			write(' ');
		}
	}

	public void write(String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		if (initLine()) {
			green();
		}
		int avail = 24 - this.col;
		if (avail < 1) {
			return;
		}
		byte[] cp850 = text.getBytes(CP850);
		// At column 20 a ten-character string keeps 4 bytes and col becomes 24.
		int len = Math.min(avail, cp850.length);
		this.lineBuf.write(cp850, 0, len);
		this.col += len;
	}

}
