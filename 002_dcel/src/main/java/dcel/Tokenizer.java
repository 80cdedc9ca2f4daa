/*
 * Splits a character buffer into tokens on demand. Blanks and '#' comments are skipped while lines
 * are counted, special characters become one-character tokens or one- and two-character operators,
 * quoted strings keep their quotes, and any other run of characters forms a word. next() records
 * where the last token started, whether it was special, and its operator, so that callers can
 * query these values or rewind by one token. resolveFile finds included files through a class
 * loader or on disk along the search path.
 */
package dcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;

public class Tokenizer {
	enum SpecialChar {
		SPACE			(' '),
		TAB				('\t'),
		LF				('\n'),
		CR				('\r'),
		HASH			('#'),
		EXCLAMATION		(Operator.LOGICAL_NOT, Operator.NOT_EQUALS),
		PERCENT			(Operator.MODULO),
		AMPERSAND		(Operator.AND, Operator.CUT_AND),
		LEFT_PAREN		("("),
		RIGHT_PAREN		(")"),
		ASTERISK		(Operator.MULTIPLY),
		PLUS			(Operator.ADD),
		MINUS			(Operator.SUBSTRACT),
		DOT				("."),
		SLASH			(Operator.DIVIDE),
		COLON			(":"),
		SEMICOLON		(";"),
		LESS			(Operator.LESS, Operator.LESS_OR_EQUALS, Operator.SHIFT_LEFT),
		EQUALS			(Operator.EQUALS),
		GREATER			(Operator.GREATER, Operator.GREATER_OR_EQUALS, Operator.SHIFT_RIGHT),
		BRACKET_LEFT	("["),
		BRACKET_RIGHT	("]"),
		HAT				(Operator.EXCLUSIVE_OR),
		BRACE_LEFT		("{"),
		PIPE			(Operator.OR, Operator.CUT_OR),
		BRACE_RIGHT		("}"),
		TILDE			(Operator.BINARY_NOT);
		
		final char c;
		final String token;
		final Operator[] ops;
		
		/**
		 * The character comes from the first operator's token. next() returns an operator's own
		 * token, never the token field set here.
		 */
		SpecialChar(Operator... ops) {
			this.c = ops[0].token.charAt(0);
			this.ops = ops;
			this.token = null;
		}
		/**
		 * Used by the whitespace and comment characters, which skipWhitespace consumes before
		 * next() looks them up.
		 */
		SpecialChar(char c) {
			this.c = c;
			this.token = "";
			this.ops = new Operator[0];
		}
		SpecialChar(String token) {
			this.c = token.charAt(0);
			this.token = token;
			this.ops = new Operator[0];
		}
		boolean isOperator() {
			return ops.length > 0;
		}
	}
	
	/**
	 * Indexed by character code with 0xff entries, so getSpecialChar returns null for any code of
	 * 0xff or higher.
	 */
	private static final SpecialChar[] specialChars = new SpecialChar[0xff];
	
	static {
		for(SpecialChar sc: SpecialChar.values()) specialChars[sc.c] = sc;
	}
	
	/**
	 * Grows the buffer by 0x1000 chars whenever it is full and trims it to the exact size at end
	 * of stream. Example: 5000 chars fill 4096, grow to 8192, and are trimmed to 5000.
	 */
	private static char[] readAll(Reader reader) throws IOException {
		char[] buf = new char[0x1000];
		int size = 0;
		for(;;) {
			if(size == buf.length) buf = Arrays.copyOf(buf, buf.length + 0x1000);
			int rsz = reader.read(buf, size, buf.length - size);
			if(rsz == -1) {
				if(buf.length != size) buf = Arrays.copyOf(buf, size);
				return buf;
			}
			size += rsz;
		}
	}
	
	private final String source;
	private final char[] buf;
	private int offset;
	private final File[] searchPath;
	private final ClassLoader fileLoader;
	private final int lastOffs;
	private int line = 1;
	private int tokenIndex;
	private Operator operator;
	private boolean special;
	private final Charset charset;
	
	public Tokenizer(String source, InputStream in, Charset charset, File[] searchPath, ClassLoader fileLoader) throws IOException {
		this(source, new InputStreamReader(in, charset), charset, searchPath, fileLoader);
	}

	public Tokenizer(String source, InputStream in, String charset, File[] searchPath, ClassLoader fileLoader) throws IOException {
		this(source, in, Charset.forName(charset), searchPath, fileLoader);
	}
	
	public Tokenizer(String source, Reader reader, Charset charset, File[] searchPath, ClassLoader fileLoader) throws IOException {
		this(source, readAll(reader), charset, searchPath, fileLoader);
	}

	public Tokenizer(String source, char[] buf, Charset charset, File[] searchPath, ClassLoader fileLoader) {
		this(source, buf, 0, buf.length, charset, searchPath, fileLoader);
	}
	
	public Tokenizer(String source, char[] buf, int offset, int length, Charset charset, File[] searchPath, ClassLoader fileLoader) {
		this.source = source;
		this.buf = buf;
		this.offset = offset;
		// lastOffs is inclusive. A zero length gives offset - 1, so next() returns null at once.
		this.lastOffs = offset + length - 1;
		this.charset = charset;
		this.searchPath = searchPath;
		this.fileLoader = fileLoader;
	}
	
	private boolean isWhitespace() {
		char c = buf[offset];
		if(c == ' ') return true;
		if(c == '\t') return true;
		if(c == '\n') return true;
		if(c == '\r') return true;
		if(c == '#') return true;
		return false;
	}
	
	private boolean skipWhitespace() {
		if(isWhitespace()) {
			if(buf[offset] == '\n') {
				line++;
				offset++;
			} else if(buf[offset] == '#') {
				// skip comment
				offset++;
				// A comment runs up to and including its newline, which is counted as a line.
				while(offset <= lastOffs) {
					if(buf[offset] == '\n') {
						line++;
						offset++;
						break;
					}
					offset++;
				}
			} else {
				offset++;
			}
			return true;
		}
		return false;
	}
	
	private static SpecialChar getSpecialChar(char c) {
		if(c < specialChars.length)
			return specialChars[c];
		else
			return null;
	}
	
	public String next() {
		while(offset <= lastOffs) {
			if(!skipWhitespace()) break;
		}
		if(offset > lastOffs) {
			tokenIndex = offset;
			return null;
		}
		tokenIndex = offset;
		char firstC = buf[offset];
		SpecialChar sc = getSpecialChar(firstC);
		
		if(sc != null) {
			special = true;
			if(sc.isOperator()) {
				// For a character with several operators, the alternative whose second character
				// matches the following char is chosen, otherwise the first. Example: "<=" yields
				// LESS_OR_EQUALS and advances by 2, while "<x" yields LESS and advances by 1.
				if(sc.ops.length == 1 || offset + 1 > lastOffs) {
					offset++;
					operator = sc.ops[0];
					return operator.token;
				} else {
					char nextC = buf[offset + 1];
					Operator selectedOp = sc.ops[0];
					for(int i = 1; i < sc.ops.length; i++) {
						Operator op = sc.ops[i];
						if(op.token.charAt(1) == nextC) {
							selectedOp = op;
							break;
						}
					}
					operator = selectedOp;
					offset += operator.token.length();
					return operator.token;
				}
			} else {
				offset++;
				operator = null;
				return sc.token;
			}
		} else if(firstC == '"' || firstC == '\''  || firstC == '`') {
			special = true;
			boolean escape = false;
			offset++;
			while(offset <= lastOffs) {
				if(!escape) {
					if(buf[offset] == firstC) {
						break;
					} else if(buf[offset] == '\\') {
						escape = true;
					}
				} else {
					escape = false;
				}
				
				offset++;
			}
			if(offset > lastOffs) throw new IllegalArgumentException("missing terminating " + firstC);
			offset++;
			operator = null;
			return new String(buf, tokenIndex, offset - tokenIndex);
		} else {
			// A word runs until the next special character, so quote characters inside a word
			// become part of it.
			special = false;
			offset++;
			while(offset <= lastOffs) {
				if(getSpecialChar(buf[offset]) != null) {
					break;
				}
				offset++;
			}
			operator = null;
			return new String(buf, tokenIndex, offset - tokenIndex);
		}
	}
	
	public int line() {
		return line;
	}
	
	public Operator getOperator() {
		return operator;
	}
	
	public String getSource() {
		return source;
	}
	
	public boolean isSpecial() {
		return special;
	}
	
	/**
	 * Goes back to the start of the last token returned. Only one step back is possible because
	 * only one start position is kept.
	 */
	void rewind() {
		this.offset = tokenIndex;
	}
	
	void requireToken(String required) {
		String token = next();
		if(token == null)
			throw new ProgramParseException("unexpected end of program, expected " + required, this);
		else if(!token.equals(required)) {
			throw new ProgramParseException("unexpected token, expected " + required, this, token);
		}
	}
	
	String requireToken() {
		String token = next();
		if(token == null)
			throw new ProgramParseException("unexpected end of program", this);
		return token;
	}
	
	/**
	 * With a class loader, the path is tried as written and then under each search path entry,
	 * with backslashes turned into '/' for resource names. Without a loader, an absolute or
	 * existing file is opened directly, then the search path is tried, and an IOException is
	 * thrown if nothing matches.
	 */
	public InputStream resolveFile(String path) throws IOException {
		File f = new File(path);
		InputStream fin;
		if(fileLoader != null) {
			fin = fileLoader.getResourceAsStream(f.getPath().replace("\\", "/"));
			if(fin != null) return fin;
			for(File parent: searchPath) {
				File nf = new File(parent, path);
				fin = fileLoader.getResourceAsStream(nf.getPath().replace("\\", "/"));
				if(fin != null) return fin;
			}
		} else {
			if(f.isAbsolute() || f.exists())
				return new FileInputStream(f);
			for(File parent: searchPath) {
				File nf = new File(parent, path);
				if(nf.exists())
					return new FileInputStream(nf);
			}
		}
		throw new IOException(f.getPath() + ": resource not found");
	}
	
	public File[] getSearchPath() {
		return searchPath;
	}
	
	public Charset getCharset() {
		return charset;
	}
	
	public ClassLoader getFileLoader() {
		return fileLoader;
	}
}
