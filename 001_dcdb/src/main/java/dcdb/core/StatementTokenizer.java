/*
 * Splits a SQL-like statement string into tokens on demand, keeping a read position over a char
 * array. Quoted literals keep their quotes, and comparison operators merge into two-character
 * tokens. Words starting with ':' keep their case, while other words are upper-cased in the root
 * locale. One consumed token can be pushed back with rewind. The require methods, requireEnd and
 * normalize build the parser's checks and a canonical single-space form on top of hasNext and
 * doNext.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.Locale;

public class StatementTokenizer {

    /**
     * Indexed by character code for ASCII only; true marks a character that ends a word token.
     */
    private static final boolean[] TERMINATORS;

    static {
        TERMINATORS = new boolean[128];
        TERMINATORS[' '] = true;
        TERMINATORS['\t'] = true;
        TERMINATORS['\n'] = true;
        TERMINATORS['\r'] = true;
        TERMINATORS['('] = true;
        TERMINATORS[')'] = true;
        TERMINATORS['<'] = true;
        TERMINATORS['>'] = true;
        TERMINATORS['='] = true;
        TERMINATORS['+'] = true;
        TERMINATORS['-'] = true;
        TERMINATORS['*'] = true;
        TERMINATORS[':'] = true;
        TERMINATORS[','] = true;
        TERMINATORS['!'] = true;
        TERMINATORS['\''] = true;
        TERMINATORS[';'] = true;
        TERMINATORS['?'] = true;
    }

    private final String stmt;
    private final char[] cstmt;
    private int pos;
    /**
     * rewind holds a pushed-back token that doNext returns before reading further; last is the
     * most recently recorded token.
     */
    private String rewind;
    private String last;

    public StatementTokenizer(String stmt) {
        this.stmt = stmt;
        this.cstmt = stmt.toCharArray();
    }

    private boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private boolean isTerminator(char c) {
        // Characters at or above 0x80 are never terminators, so non-ASCII letters stay inside word
        // tokens.
        return c < 0x80 ? TERMINATORS[c] : false;
    }

    private boolean isNumber(char c) {
        return c >= '0' && c <= '9' || c == '.';
    }

    public boolean hasNext() {
        // Besides answering, this skips whitespace and leaves pos on the next token's first
        // character, which doNext relies on.
        if (rewind != null) return true;
        while (pos < cstmt.length) {
            if (!isSpace(cstmt[pos])) return true;
            pos++;
        }
        return false;
    }

    public String checkNext() {
        // The token is consumed here, but last is not updated, so it cannot be rewound.
        if (hasNext())
            return doNext();
        return null;
    }

    public String next() {
        while (pos < cstmt.length && isSpace(cstmt[pos])) pos++;

        return last = doNext();
    }

    public String last() {
        return last;
    }

    /**
     * Only one token can be pushed back. Clearing last blocks a second rewind until another token
     * is recorded.
     */
    public void rewind() {
        if (last == null) throw new IllegalStateException("can't rewind");
        if (rewind != null) throw new IllegalStateException("can't rewind");
        rewind = last;
        last = null;
    }

    private String doNext() {
        String rv;
        if (rewind != null) {
            rv = rewind;
            rewind = null;
            return rv;
        }
        // For 'it''s', the loop steps over the doubled quote and stops on the final quote, so the
        // token is 'it''s' with its quotes and the doubled quote kept.
        if (cstmt[pos] == '\'') {
            int start = pos;
            // a doubled quote inside a literal is an escaped quote; skip both characters
            for (pos++; pos < cstmt.length &&
                    (cstmt[pos] != '\'' || (pos + 1 != cstmt.length && cstmt[pos + 1] == '\'')); pos++)
                if (cstmt[pos] == '\'') pos++;
            // A literal with no closing quote runs to the end of input and is rejected.
            if (pos == cstmt.length) throw new IllegalArgumentException("missing '");
            pos++;

            return stmt.substring(start, pos);
        } else if (cstmt[pos] == '>') {
            // Operators are greedy: "a>=1" yields A, >= and 1, and a lone '>' at the end of input
            // is still returned.
            if (++pos < cstmt.length) {
                if (cstmt[pos] == '=') {
                    pos++;
                    return ">=";
                } else if (cstmt[pos] == '<') {
                    pos++;
                    return "><";
                }
            }
            return ">";
        } else if (cstmt[pos] == '<') {
            if (++pos < cstmt.length) {
                if (cstmt[pos] == '=') {
                    pos++;
                    return "<=";
                } else if (cstmt[pos] == '>') {
                    pos++;
                    return "<>";
                }
            }
            return "<";
        } else if (cstmt[pos] == '!') {
            if (++pos < cstmt.length) {
                if (cstmt[pos] == '=') {
                    pos++;
                    return "!=";
                }
            }
            return "!";
        } else if (cstmt[pos] == '=') {
            // "==" collapses to "=", so both spellings give the same token.
            if (++pos < cstmt.length) {
                if (cstmt[pos] == '=') {
                    pos++;
                    return "=";
                }
                return "=";
            }
            return "=";
        } else if (cstmt[pos] == ':' || !isTerminator(cstmt[pos])) {
            int start = pos;
            for (pos++; pos < cstmt.length && !isTerminator(cstmt[pos]); pos++) ;
            rv = stmt.substring(start, pos);
            return cstmt[start] == ':' ? rv : rv.toUpperCase(Locale.ROOT);
        } else {
            // Any other terminator, such as '(' or ',', becomes a single-character token.
            return String.valueOf(cstmt[pos++]);
        }
    }

    public String require()
            throws DatabaseException {
        if (!hasNext())
            throw DBAppException.incompleteStatement();
        return last = doNext();
    }

    public String require(String... accepted)
            throws DatabaseException {
        if (!hasNext()) {
            // A null among the accepted values makes end of input acceptable, returning null
            // instead of throwing.
            for (String at : accepted)
                if (at == null) return null;
            throw DBAppException.incompleteStatement();
        }
        String t = doNext();
        for (String at : accepted) {
            if (t.equals(at)) {
                return last = t;
            }
        }
        // The rejected token has already been consumed, and last is left unchanged.
        throw DBAppException.unexpectedStatementPart(t);
    }

    public void requireEnd()
            throws DatabaseException {
        if (hasNext())
            throw DBAppException.unexpectedStatementPart(next());
    }

    /**
     * Rebuilds the statement as tokens joined by single spaces, so "select  *from t" becomes
     * "SELECT * FROM T".
     */
    public static String normalize(String stmt)
            throws DatabaseException {
        StringBuilder buf = new StringBuilder(stmt.length());
        StatementTokenizer stmtt = new StatementTokenizer(stmt);
        while (stmtt.hasNext()) {
            if (buf.length() > 0) {
                buf.append(' ');
            }
            buf.append(stmtt.next());
        }
        return buf.toString();
    }
}
