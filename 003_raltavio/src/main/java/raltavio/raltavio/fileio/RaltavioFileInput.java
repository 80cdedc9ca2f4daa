package raltavio.raltavio.fileio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Raltavio File input stream.
 */
public class RaltavioFileInput extends DCFile {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ISO8859_1 = Charset.forName("ISO-8859-1");

    private final InputStream in;
    private final Version version;
    private int blockId;
    private int blockLen;
    /**
     * The buffer is shared by all reads and only ever grows. Arrays returned by readBlock are
     * overwritten by the next read, and they may be longer than the block, so use
     * getBlockLength().
     */
    private byte[] blockBuf = new byte[128];

    private Calendar cal = Calendar.getInstance();

    public RaltavioFileInput(InputStream in)
	throws IOException, InvalidFileException
    {
	this.in = in;
	// The header is an 8-byte version signature followed by 2 bytes that are read and discarded.
	if(read(8) < 8) {
	    throw new InvalidFileException("short file");
	}
	version = Version.valueOf(blockBuf);
	if(version == null) {
	    throw new InvalidFileException("unrecognized file header");
	}
	if(read(2) < 2) {
	    throw new InvalidFileException("short file");
	}
    }

    /**
     * InputStream.read may return fewer bytes than asked, so reading loops. The result is -1 only
     * when the stream ends before any byte; otherwise a short count signals a truncated file.
     */
    private int read(int sz) throws IOException {
	int nbytes = 0;
	while(nbytes < sz) {
	    int rsz = in.read(blockBuf, nbytes, sz - nbytes);
	    if(rsz == -1) {
		if(nbytes == 0) {
		    return -1;
		}
		break;
	    }
	    nbytes += rsz;
	}
	return nbytes;
    }

    /**
     * Return the version of the file format.
     */
    public Version getFileFormatVersion() {
	return version;
    }

    /**
     * Return true if the version of the file format matches
     * the given version.
     */
    public boolean isFileFormatVersion(Version v) {
	return version.equals(v);
    }

    /**
     * Read the header of the next block or end block.
     *
     * @return the block id of the next block,
     * or -1 if the end of the file.
     */
    public int nextBlockOrEnd() throws IOException, InvalidFileException {
	int rsz = read(4);
	if(rsz == -1) {
	    return -1;
	}
	if(rsz < 4) {
	    throw new InvalidFileException("short file");
	}
	// A block header is a 2-byte big-endian id and a 2-byte big-endian length. For example, 00 05
	// 00 04 gives id 5 and length 4.
	blockId = ((blockBuf[0] & 0xff) << 8) | (blockBuf[1] & 0xff);
	blockLen = ((blockBuf[2] & 0xff) << 8) | (blockBuf[3] & 0xff);
	return blockId;
    }

    /**
     * Return true if the current block matches the given block.
     */
    public boolean isBlock(Block block) {
	return block.isBlock(blockId);
    }

    public Block getBlock() {
	return Block.valueOf(blockId);
    }

    /**
     * Read the header of the next block.
     *
     * @return the block id of the next block.
     */
    public int nextBlock() throws IOException, InvalidFileException {
	 int rv = nextBlockOrEnd();
	 if(rv == -1) {
	     throw new InvalidFileException("unexpected end of file");
	 }
	 return rv;
    }

    /**
     * Read the header of the next block.
     *
     * @return false if the next block is the end block.
     */
    public boolean startBlock() throws IOException, InvalidFileException {
	return nextBlock() != Block.END.id;
    }

    /**
     * Return true if the current block is the end block.
     */
    public boolean isEndBlock() {
	return blockId == Block.END.id;
    }

    /**
     * Return true if the current block is a container block.
     */
    public boolean isContainerBlock() {
	// The length 65535 marks a container, so a data block holds at most 65534 bytes.
	return blockLen == 65535;
    }

    /**
     * Skip the current block.
     */
    public void skipBlock() throws IOException, InvalidFileException {
	if(isEndBlock()) {
	    return;
	}
	else if(isContainerBlock()) {
	    // Each nested container raises the count and each END lowers it. The loop stops after the
	    // END that matches the current container, and data blocks inside it are skipped.
	    int nesting = 1;
	    while(nesting > 0) {
		nextBlock();
		if(isEndBlock()) {
		    --nesting;
		}
		else if(isContainerBlock()) {
		    ++nesting;
		}
		else {
		    skipData();
		}
	    }
	}
	else if(blockLen > 0) {
	    skipData();
	}
    }

    /**
     * Skip the current block's data; a file that ends before it is refused.
     */
    private void skipData() throws IOException, InvalidFileException {
	for(long skipped = 0; skipped < blockLen; ) {
	    // skip() may return 0 without being at the end of the stream. Reading one byte tells a
	    // stalled skip apart from end of file.
	    long n = in.skip(blockLen - skipped);
	    if(n <= 0) {
		if(in.read() == -1) {
		    throw new InvalidFileException("short file");
		}
		n = 1;
	    }
	    skipped += n;
	}
    }

    /**
     * Return the length of the current block.
     *
     * @return the block length
     */
    public int getBlockLength() {
	return blockLen;
    }

    /**
     * Read the data for the current block.
     *
     * @return the block data
     */
    public byte[] readBlock() throws IOException, InvalidFileException {
	if(blockLen == 65535) {
	    throw new InvalidFileException(blockId
		+ ": container block");
	}
	if(blockLen == 0) {
	    throw new InvalidFileException(blockId
		+ ": empty block");
	}
	if(blockBuf.length < blockLen) {
	    blockBuf = Arrays.copyOf(blockBuf, blockLen);
	}
	if(read(blockLen) < blockLen) {
	    throw new InvalidFileException("short file");
	}
	return blockBuf;
    }

    /**
     * Read the data for the current block, expecting the given
     * length.
     *
     * @return the block data
     * @throws InvalidFileException if the current block length is
     * different from the given length.
     */
    public byte[] readBlock(int expectedLength) throws IOException, InvalidFileException {
	// 65535 is the container marker, never a data length.
	if(expectedLength >= 65535) {
	    throw new IllegalArgumentException("invalid expected length");
	}
	if(blockLen != expectedLength) {
	    throw new InvalidFileException(blockId
		+ ": expected " + expectedLength
		+ " bytes, got " + blockLen);
	}
	if(blockBuf.length < blockLen) {
	    blockBuf = Arrays.copyOf(blockBuf, blockLen);
	}
	if(read(blockLen) < blockLen) {
	    throw new InvalidFileException("short file");
	}
	return blockBuf;
    }

    /**
     * Read a four-byte int.
     *
     * @return an int
     */
    public int readInt() throws IOException, InvalidFileException {
	if(blockLen == 4) {
	    byte[] data = readBlock();
	    return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16)
		| ((data[2] & 0xff) << 8) | (data[3] & 0xff);
	}
	else {
	    throw new InvalidFileException(blockId
		+ ": int block length " + blockLen);
	}
    }

    public static int readInt(byte[] data, int offset) {
	return ((data[offset + 0] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
	    | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static int readShort(byte[] data, int offset) {
	return ((data[offset + 0] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Read two four-byte ints.
     *
     * @return two ints
     */
    public int[] readInt2() throws IOException, InvalidFileException
    {
	return readInt2(new int[2]);
    }

    /**
     * Read two four-byte ints.
     *
     * @return the given array containing two ints
     */
    public int[] readInt2(int[] rv) throws IOException, InvalidFileException {
	if(blockLen == 8) {
	    byte[] data = readBlock();
	    rv[0] = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16)
		| ((data[2] & 0xff) << 8) | (data[3] & 0xff);
	    rv[1] = ((data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16)
		| ((data[6] & 0xff) << 8) | (data[7] & 0xff);
	    return rv;
	}
	else {
	    throw new InvalidFileException(blockId
		+ ": int2 block length " + blockLen);
	}
    }

    /**
     * Read a String.
     *
     * @return a String
     */
    public String readString() throws IOException, InvalidFileException {
	if(blockLen == 65535) {
	    throw new InvalidFileException(blockId
		+ ": container block, expected string");
	}
	// An empty block yields "" and no data bytes are read.
	if(blockLen == 0) {
	    return "";
	}
	if(blockBuf.length < blockLen) {
	    blockBuf = Arrays.copyOf(blockBuf, blockLen);
	}
	if(read(blockLen) < blockLen) {
	    throw new InvalidFileException("short file");
	}
	// Files before RALTAVIO_6 store strings as ISO-8859-1, and later ones as UTF-8.
	if(version.compareTo(Version.RALTAVIO_6) < 0) {
	    return new String(blockBuf, 0, blockLen, ISO8859_1);
	}
	return new String(blockBuf, 0, blockLen, UTF8);
    }

    /**
     * Read a date.
     *
     * @return a date
     */
    public Date readDate() throws IOException, InvalidFileException {
	// readTime returns seconds as a long, so multiplying by 1000 gives milliseconds without int
	// overflow.
	return new Date(readTime() * 1000);
    }

    /**
     * Read a time value.
     *
     * @return the number of seconds since January 1, 1970
     * 00:00:00 GMT
     */
    public long readTime() throws IOException, InvalidFileException {
	// Older files store broken-down fields read in the calendar's default time zone. The month is
	// zero-based like Calendar.MONTH, the day is stored zero-based, and the year is big-endian. In
	// the 8-byte form byte 7 is ignored.
	if(version.compareTo(Version.RALTAVIO_6) < 0) {
	    if(blockLen == 8) {
		byte[] buf = readBlock();
		cal.clear();
		cal.set(Calendar.YEAR, ((buf[0] & 0xff) << 8) + (buf[1] & 0xff));
		cal.set(Calendar.MONTH, (buf[2] & 0xff));
		cal.set(Calendar.DAY_OF_MONTH, (buf[3] & 0xff) + 1);
		cal.set(Calendar.HOUR_OF_DAY, (buf[4] & 0xff));
		cal.set(Calendar.MINUTE, (buf[5] & 0xff));
		cal.set(Calendar.SECOND, (buf[6] & 0xff));
		return cal.getTimeInMillis() / 1000;
	    }
	    else if(blockLen == 6) {
		byte[] buf = readBlock();
		cal.clear();
		cal.set(Calendar.YEAR, ((buf[4] & 0xff) << 8) + (buf[5] & 0xff));
		cal.set(Calendar.MONTH, (buf[1] & 0xff));
		cal.set(Calendar.DAY_OF_MONTH, (buf[0] & 0xff) + 1);
		return cal.getTimeInMillis() / 1000;
	    }
	    else {
		throw new InvalidFileException(blockId
		    + ": time block length " + blockLen);
	    }
	}

	// Newer files store seconds since the epoch as an 8-byte big-endian value.
	if(blockLen == 8) {
	    byte[] buf = readBlock();
	    return ((buf[0] & 0xffL) << 56) | ((buf[1] & 0xffL) << 48)
		| ((buf[2] & 0xffL) << 40) | ((buf[3] & 0xffL) << 32)
		| ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xffL) << 16)
		| ((buf[6] & 0xffL) << 8) | (buf[7] & 0xffL);
	}
	else {
	    throw new InvalidFileException(blockId
		+ ": time block length " + blockLen);
	}
    }

    /**
     * Returns this same reader; it only checks that the current block is a container.
     */
    public RaltavioFileInput enterBlock() throws InvalidFileException {
	if(blockLen == 65535) {
	    return this;
	}
	else {
	    throw new InvalidFileException(blockId
		+ ": length " + blockLen
		+ ", should be container");
	}
    }

    /**
     * Never returns false; any non-empty block throws.
     */
    public boolean emptyBlock() throws InvalidFileException {
	if(blockLen == 0) {
	    return true;
	}
	else {
	    throw new InvalidFileException(blockId
		+ ": length " + blockLen
		+ ", should be zero");
	}
    }
}
