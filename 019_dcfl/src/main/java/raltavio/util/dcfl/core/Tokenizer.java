/*
 * Splits characters from a Reader into language tokens, one per nextToken call, and records the
 * line and column of each token's first character. One-character lookahead uses reader.mark and
 * reset, so the Reader must support marking. A character that ended a name or number is held in
 * bufChar and delivered first by the next scan. rewindToken pushes the current token back, so the
 * next nextToken returns it again without reading, which is how Parser peeks. '#' starts a comment
 * that runs to the end of the line.
 */
package raltavio.util.dcfl.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

public class Tokenizer {
	private final Reader reader;
	/**
	 * -1 when empty; otherwise it holds one character, already counted in column, that ended the
	 * previous name or number.
	 */
	private int bufChar = -1;
	/**
	 * line is 0-based and reported plus one. column counts the characters read on the current
	 * line, so the first character sits at column 1.
	 */
	private int line;
	private int column;
	
	private String token;
	private LangToken ltoken;
	private int tokenColumn;
	private int tokenLine;
	
	/**
	 * One-level pushback set by rewindToken; while prevToken is non-null, the next nextToken
	 * replays these fields instead of reading.
	 */
	private String prevToken;
	private LangToken prevLtoken;
	private int prevLine;
	private int prevColumn;

	private StringBuilder tokenBuf = new StringBuilder(16);
	
	public Tokenizer(Reader reader) {
		this.reader = reader;
	}
	
	private boolean isSpecial(char c) {
		if (c < 128) {
			return LangToken.CHAR_TOKENS[c] != null;
		} else {
			return false;
		}
	}

	/**
	 * Whitespace or any ASCII character with its own token ends a name or number; characters of
	 * 128 and above never do.
	 */
	private boolean isTokenEnd(char c) {
		if (Character.isWhitespace(c)) return true;
		if (c < 128) {
			return LangToken.CHAR_TOKENS[c] != null;
		} else {
			return false;
		}
	}
	
	private InvalidSyntaxException syntaxException(ErrorCode errorCode) {
		return new InvalidSyntaxException(line, column, errorCode);
	}

	private InvalidSyntaxException syntaxException(ErrorCode errorCode, String detail) {
		return new InvalidSyntaxException(line, column, errorCode, detail);
	}

	/**
	 * Allows tab, line feed and carriage return but rejects other C0 control characters, DEL and
	 * the range 0x7F to 0x9F, reporting the character as detail.
	 */
	private char validate(char c) throws InvalidSyntaxException {
		if (c < 9) {
			throw syntaxException(ErrorCode.ILLEGAL_CHAR, Character.toString(c));
		} else if (c == 0x0B) {
			throw syntaxException(ErrorCode.ILLEGAL_CHAR, Character.toString(c));
		} else if (c == 0x0C) {
			throw syntaxException(ErrorCode.ILLEGAL_CHAR, Character.toString(c));
		} else if (c > 0x0D && c < 0x20) {
			throw syntaxException(ErrorCode.ILLEGAL_CHAR, Character.toString(c));
		} else if (c >= 0x7F && c < 0xA0) {
			throw syntaxException(ErrorCode.ILLEGAL_CHAR, Character.toString(c));
		} else {
			return c;
		}
	}
	
	/**
	 * Returns the next character that is neither whitespace nor inside a comment, starting from
	 * bufChar if it is set; a buffered '#' opens a comment. End of input surfaces as EOFException,
	 * which nextToken turns into false.
	 */
	private char skipWhitespace() throws IOException {
		int c;
		boolean inComment = false;
		
		if (bufChar != -1) {
			c = bufChar;
			bufChar = -1;
			if (c != '#') return (char)c;
			inComment = true;
		}
		
		do {
			c = reader.read();
			if (c == -1) {
				throw new EOFException();
			} else if (c == '\n') {
				line++;
				column = 0;
				inComment = false;
			} else if (c == '#') {
				inComment = true;
				column++;
			} else {
				column++;
			}
		} while (inComment || Character.isWhitespace(c));
		return (char)c;
	}

	public boolean nextToken() throws IOException, InvalidSyntaxException {
		char c;
		
		if (prevToken != null) {
			token = prevToken;
			ltoken = prevLtoken;
			tokenLine = prevLine;
			tokenColumn = prevColumn;
			prevToken = null;
			return true;
		}
		
		try {
			c = skipWhitespace();
		} catch (EOFException ex) {
			return false;
		}

		tokenLine = line;
		tokenColumn = column;
		
		// Strings end at the next unescaped copy of the opening quote and may span lines. A
		// backslash stays in the text except before that quote: 'it\'s' gives it's, while \n stays
		// as a backslash followed by n.
		if (c == '"' || c == '\'') {
			tokenBuf.delete(0, tokenBuf.length());
			char startc = c;
			boolean hasEscapes = false;
			boolean escaped = false;
			int c1;
			do {
				c1 = reader.read();
				if (c1 ==  -1) {
					throw syntaxException(ErrorCode.EOF);
				} else {
					c = (char)c1;
					if (c == '\n') {
						line++;
						column = 0;
					} else {
						column++;
					}
					if (c != startc || escaped) {
						if (c == '\\' && !escaped) {
							hasEscapes = true;
							escaped = true;
						} else {
							if (escaped && c == startc) tokenBuf.setLength(tokenBuf.length() - 1);
							escaped = false;
						}
						tokenBuf.append(validate(c));
					} else {
						break;
					}
				}
			} while (true);
			
			token = tokenBuf.toString();
			ltoken = LangToken.STRING_LITERAL;
			return true;
		}
		
		// A number runs to the next token end, except that a '.' not followed by another '.', or a
		// sign right after 'e' or 'E', stays inside, so "1.5" and "1e-3" are single tokens.
		// Letters do not end a number, so "12abc" is one token that Parser later rejects.
		if (Character.isDigit(c)) {
			int c1;
			boolean ignoreTokenEnd;
			tokenBuf.delete(0, tokenBuf.length());
			char prevc = 0;
			do {
				tokenBuf.append(validate(c));
				prevc = c;
				c1 = reader.read();
				if (c1 == -1) {
					break;
				} else {
					c = (char)c1;
					if (c == '\n') {
						line++;
						column = 0;
					} else {
						column++;
					}
					if (c == '.') {
						reader.mark(1);
						int c2 = reader.read();
						reader.reset();
						ignoreTokenEnd = c2 != '.';  // this dot is not part of .. operator
					} else if (c == '+' || c == '-') {
						ignoreTokenEnd = prevc == 'e' || prevc == 'E';
					} else {
						ignoreTokenEnd = false;
					}
				}
			} while (ignoreTokenEnd || !isTokenEnd(c));
			// The character that ended the token is kept for the next call unless it is
			// whitespace; its column is already counted.
			if (c1 != -1 && !Character.isWhitespace(c1)) {
				bufChar = c1;
			}
			token = tokenBuf.toString();
			ltoken = LangToken.NUMBER_LITERAL;
			return true;
		}
		
		// Any other run of non-special characters is a name.
		if (!isSpecial(c)) {
			int c1;
			tokenBuf.delete(0, tokenBuf.length());
			do {
				tokenBuf.append(validate(c));
				c1 = reader.read();
				if (c1 ==  -1) {
					break;
				} else {
					c = (char)c1;
					if (c == '\n') {
						line++;
						column = 0;
					} else {
						column++;
					}
				}
			} while (!isTokenEnd(c));
			if (c1 != -1 && !Character.isWhitespace(c1)) {
				bufChar = c1;
			}
			token = tokenBuf.toString();
			ltoken = LangToken.NAME;
			return true;
		}
		
		// Two-character operators peek at one character and reset the reader when it does not
		// complete them.
		if (c == '<') {
			reader.mark(1);
			int c2 = reader.read();
			if (c2 == '<') {
				ltoken = LangToken.SHIFT_LEFT;
				column++;
			} else if (c2 == '=') {
				ltoken = LangToken.LESS_OR_EQUALS;
				column++;
			} else {
				reader.reset();
				ltoken = LangToken.LESS;
			}
		} else if (c == '>') {
			reader.mark(1);
			int c2 = reader.read();
			if (c2 == '>') {
				ltoken = LangToken.SHIFT_RIGHT;
				column++;
			} else if (c2 == '=') {
				ltoken = LangToken.GREATER_OR_EQUALS;
				column++;
			} else {
				reader.reset();
				ltoken = LangToken.GREATER;
			}
		} else if (c == '.') {
			reader.mark(1);
			int c2 = reader.read();
			if (c2 == '.') {
				ltoken = LangToken.DOT_DOT;
				column++;
			} else {
				reader.reset();
				ltoken = LangToken.DOT;
			}
		} else if (c == '!') {
			reader.mark(1);
			int c2 = reader.read();
			if (c2 == '=') {
				ltoken = LangToken.NOT_EQUALS;
				column++;
			} else {
				reader.reset();
				ltoken = LangToken.NOT1;
			}
		} else {
			// Each remaining special character maps directly to one token.
			ltoken = LangToken.valueOfToken(c);
		}
		token = ltoken.token;
		return true;
	}

	public void rewindToken() {
		// Only one level is kept: a second call before nextToken just saves the same token again.
		prevToken = token;
		prevLtoken = ltoken;
		prevLine = tokenLine;
		prevColumn = tokenColumn;
	}

	public String getToken() {
		return token;
	}

	public LangToken getLangToken() {
		return ltoken;
	}
	
	public boolean isToken(LangToken ltoken) {
		return this.ltoken == ltoken;
	}
	
	public int getTokenLine() {
		return tokenLine + 1; // lines starts at 1
	}
	
	public int getTokenColumn() {
		return tokenColumn; // column starts at 1
	}
	
}
