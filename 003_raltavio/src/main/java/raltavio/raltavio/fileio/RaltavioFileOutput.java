/*
 * Writes the raltavio block format to a stream for format version 5 or 6. Each record is a
 * two-byte block name, then a two-byte big-endian length, then that many payload bytes. A length
 * of 0xFFFF instead opens a nested block, which four 0xFF bytes close later, so every startBlock
 * or startEntity needs a matching endBlock. Typed writers encode ints, dates, clock times, bytes
 * and strings into this layout, and they branch on the chosen version where it matters, for dates
 * and the string charset. Several writers skip null or zero values and write nothing for them.
 */
package raltavio.raltavio.fileio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

public class RaltavioFileOutput extends DCFile {
	static private final Charset UTF8 = Charset.forName("UTF-8");
	static private final Charset ISO8859_1 = Charset.forName("ISO-8859-1");
	
	private final OutputStream out;
	private final Version version;
	/**
	 * Scratch buffer reused by the fixed-size writers. Its 12 bytes fit the longest of them, a
	 * 4-byte header with an 8-byte payload.
	 */
	final private byte[] helpbuf = new byte[12];
	
	/**
	 * Only RALTAVIO_5 and RALTAVIO_6 can be written; any other version throws in the constructor.
	 */
	public RaltavioFileOutput(OutputStream out, Version version) {
		this.out = out;
		if (version != Version.RALTAVIO_6 &&
				version != Version.RALTAVIO_5) {
			throw new IllegalArgumentException(version.toString());
		}
		this.version = version;
	}

	public RaltavioFileOutput(OutputStream out) {
		this(out, DCFile.Version.RALTAVIO_6);
	}
	
	public boolean isVersion(Version version) {
		return this.version == version;
	}
	
	public void writeFileHeader() throws IOException {
		out.write(version.header);
		// two zero bytes follow the header
		out.write(new byte[2]);
	}

	/**
	 * Writes a block header with length 0, a marker block that carries no payload.
	 */
	public void writeBlock(Block block) throws IOException {
		helpbuf[0] = block.name[0];
		helpbuf[1] = block.name[1];
		helpbuf[2] = 0;
		helpbuf[3] = 0;
		out.write(helpbuf, 0, 4);
	}
	
	public void startBlock(Block block) throws IOException {
		helpbuf[0] = block.name[0];
		helpbuf[1] = block.name[1];
		helpbuf[2] = -1;
		helpbuf[3] = -1;
		out.write(helpbuf, 0, 4);
	}

	/**
	 * Opens the entity block and writes its key inside a closed DBDATA block, the layout the
	 * loaders read back through loadPk. The entity block itself stays open for the caller to fill
	 * and end.
	 */
	public void startEntity(Block block, int pk) throws IOException {
		startBlock(block);
		startBlock(Block.DBDATA);
		writeInt(Block.DB_ID, pk);
		endBlock();
	}

	public void endBlock() throws IOException {
		helpbuf[0] = (byte)0xff;
		helpbuf[1] = (byte)0xff;
		helpbuf[2] = (byte)0xff;
		helpbuf[3] = (byte)0xff;
		out.write(helpbuf, 0, 4);
	}
	
	/**
	 * Two ints as one 8-byte payload, a first, each in big-endian order.
	 */
	public void writeDoubleInt(Block block, int a, int b) throws IOException {
		helpbuf[0] = block.name[0];
		helpbuf[1] = block.name[1];
		helpbuf[2] = 0;
		helpbuf[3] = 8;
		helpbuf[4] = (byte) ((a >> 24) & 0xff);
		helpbuf[5] = (byte) ((a >> 16) & 0xff);
		helpbuf[6] = (byte) ((a >> 8) & 0xff);
		helpbuf[7] = (byte) (a & 0xff);
		helpbuf[8] = (byte) ((b >> 24) & 0xff);
		helpbuf[9] = (byte) ((b >> 16) & 0xff);
		helpbuf[10] = (byte) ((b >> 8) & 0xff);
		helpbuf[11] = (byte) (b & 0xff);
		out.write(helpbuf, 0, 12);
	}
	
	/**
	 * Packs the hour into the low byte and the minute into the next byte, in the default time
	 * zone, so 14:30 gives 14 | 30 << 8 = 7694. A null date or one at epoch zero writes nothing.
	 */
	public void writeClock(Block block, Date date) throws IOException {
		if (date != null && date.getTime() != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			writeInt(block, hour | (min << 8));
		}
	}
	
	/**
	 * The value is seconds since the epoch, as the Date overload shows, and zero writes nothing.
	 * Version 6 stores it as 8 big-endian bytes. Version 5 stores a 6-byte payload: day of month
	 * and month, both counted from 0, then the year as 4 bytes, with the time of day dropped.
	 */
	public void writeDate(Block block, long value) throws IOException {
		if (value != 0) {
			if (isVersion(Version.RALTAVIO_6)) {
				helpbuf[0] = block.name[0];
				helpbuf[1] = block.name[1];
				helpbuf[2] = 0;
				helpbuf[3] = 8;
				helpbuf[4] = (byte) ((value >> 56) & 0xff);
				helpbuf[5] = (byte) ((value >> 48) & 0xff);
				helpbuf[6] = (byte) ((value >> 40) & 0xff);
				helpbuf[7] = (byte) ((value >> 32) & 0xff);
				helpbuf[8] = (byte) ((value >> 24) & 0xff);
				helpbuf[9] = (byte) ((value >> 16) & 0xff);
				helpbuf[10] = (byte) ((value >> 8) & 0xff);
				helpbuf[11] = (byte) (value & 0xff);
				out.write(helpbuf, 0, 12);
			} else {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(value * 1000));
				helpbuf[0] = block.name[0];
				helpbuf[1] = block.name[1];
				helpbuf[2] = 0;
				helpbuf[3] = 6;
				helpbuf[4] = (byte) (cal.get(Calendar.DAY_OF_MONTH) - 1);
				helpbuf[5] = (byte) (cal.get(Calendar.MONTH));
				int year = cal.get(Calendar.YEAR);
				helpbuf[6] = (byte) ((year >> 24) & 0xff);
				helpbuf[7] = (byte) ((year >> 16) & 0xff);
				helpbuf[8] = (byte) ((year >> 8) & 0xff);
				helpbuf[9] = (byte) ((year) & 0xff);
				out.write(helpbuf, 0, 10);
			}
		}
	}

	public void writeDate(Block block, Long date) throws IOException {
		if (date != null) {
			writeDate(block, date.longValue());
		}
	}

	public void writeDate(Block block, Date date) throws IOException {
		if (date != null) {
			// Milliseconds are cut to whole seconds before encoding.
			writeDate(block, date.getTime() / 1000);
		}
	}
	
	public void writeInt(Block block, int value) throws IOException {
		helpbuf[0] = block.name[0];
		helpbuf[1] = block.name[1];
		helpbuf[2] = 0;
		helpbuf[3] = 4;
		helpbuf[4] = (byte) ((value >> 24) & 0xff);
		helpbuf[5] = (byte) ((value >> 16) & 0xff);
		helpbuf[6] = (byte) ((value >> 8) & 0xff);
		helpbuf[7] = (byte) (value & 0xff);
		out.write(helpbuf, 0, 8);
	}

	/**
	 * Unlike writeInt(Block, Integer), this writes a zero value; it skips only null.
	 */
	public void writeInteger(Block block, Integer value) throws IOException {
		if (value != null) {
			writeInt(block, value.intValue());
		}
	}

	public void writeNonZeroInt(Block block, int value) throws IOException {
		if (value != 0) {
			writeInt(block, value);
		}
	}

	/**
	 * Skips both null and zero. A plain int argument picks writeInt(Block, int) instead, which
	 * writes zero.
	 */
	public void writeInt(Block block, Integer value) throws IOException {
		if (value != null) {
			writeNonZeroInt(block, value);
		}
	}

	/**
	 * Big-endian helpers that fill a caller's buffer at pos; shortToBytes keeps only the low 16
	 * bits.
	 */
	public static void intToBytes(int n, byte[] buf, int pos) {
		buf[pos+0] = (byte) ((n >> 24) & 0xff);
		buf[pos+1] = (byte) ((n >> 16) & 0xff);
		buf[pos+2] = (byte) ((n >> 8) & 0xff);
		buf[pos+3] = (byte) (n & 0xff);
	}

	public static void shortToBytes(int n, byte[] buf, int pos) {
		buf[pos+0] = (byte) ((n >> 8) & 0xff);
		buf[pos+1] = (byte) (n & 0xff);
	}

	/**
	 * The length is stored from len in two big-endian bytes, followed by the slice of data from
	 * off to off + len.
	 */
	public void writeBytes(Block block, byte[] data, int off, int len) throws IOException {
		helpbuf[0] = block.name[0];
		helpbuf[1] = block.name[1];
		helpbuf[2] = (byte) (len >> 8);
		helpbuf[3] = (byte) (len & 0xff);
		out.write(helpbuf, 0, 4);
		out.write(data, off, len);
	}

	public void writeBytes(Block block, byte[] data) throws IOException {
		helpbuf[0] = block.name[0];
		helpbuf[1] = block.name[1];
		// Both branches give the same big-endian length bytes: 300 becomes 0x01 0x2C and 40
		// becomes 0x00 0x28.
		if (data.length > 255) {
			helpbuf[2] = (byte) (data.length >> 8);
			helpbuf[3] = (byte) (data.length & 0xff);
		} else {
			helpbuf[2] = 0;
			helpbuf[3] = (byte) data.length;
		}
		out.write(helpbuf, 0, 4);
		out.write(data);
	}
	
	/**
	 * A null string writes no block at all.
	 */
	public void writeString(Block block, String value) throws IOException {
		if (value != null) {
			byte[] strbytes;
			// Version 6 strings are UTF-8 and version 5 strings ISO-8859-1, where characters
			// outside that set become the charset's replacement byte. The length is that of the
			// encoded bytes, so "é" counts 2 in version 6 and 1 in version 5.
			if (isVersion(Version.RALTAVIO_6)) {
				strbytes = value.getBytes(UTF8);
			} else {
				strbytes = value.getBytes(ISO8859_1);
			}
			helpbuf[0] = block.name[0];
			helpbuf[1] = block.name[1];
			if (strbytes.length > 255) {
				helpbuf[2] = (byte) (strbytes.length >> 8);
				helpbuf[3] = (byte) (strbytes.length & 0xff);
			} else {
				helpbuf[2] = 0;
				helpbuf[3] = (byte) strbytes.length;
			}
			out.write(helpbuf, 0, 4);
			out.write(strbytes);
		}
	}
}
