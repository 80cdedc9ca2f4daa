/*
 * Interprets a DOM tree of elements in the SPDL namespace as drawing commands on a DCPrinter:
 * fonts, moves, lines, rectangles, fills, text, colors, images, page ends, conditionals and
 * variable assignments. Attribute values are small expressions parsed by the nested Expr lexer,
 * which reads literals, quoted strings, $variable references and nested function calls whose
 * results flow back through shared token fields. Each call to print creates a fresh SPDLPrinter
 * holding the current position, the variables and the for-each-page elements for that run. It also
 * registers a PageHook that replays those elements whenever the printer invokes it. When printing
 * ends, whether or not it failed, the hook is removed and the image cache, which belongs to the
 * SPDL instance, is cleared.
 */
package raltavio.report.print.spdl;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps one root element; print can be called repeatedly, and each run gets its own SPDLPrinter
 * state.
 */
public class SPDL {

    /**
     * Namespace URI that every interpreted element must carry; print rejects elements in any other
     * namespace as unexpected.
     */
    public static final String XMLNS = "urn:x-spdl-xml:xmlns";
    private final Element root;
    /**
     * Decoded images keyed by file path, reused within one print run and emptied in the finally
     * block of print.
     */
    private final Map<String, Image> imageCache = new HashMap<>();

    public SPDL(Element root) {
        this.root = root;
    }

    /**
     * Matches on namespace URI and local name rather than tag name, so the prefix used in the
     * document does not matter.
     */
    private boolean isElement(Element element, String name) {
        if (!XMLNS.equals(element.getNamespaceURI())) {
            return false;
        }
        return name.equals(element.getLocalName());
    }

    /**
     * Get the next consecutive element or see if there is none.
     */
    Element getNextElement(Element elem) {
        // Walks in document order. It first looks at the following element siblings of elem,
        // skipping text and comment nodes. If there are none, it climbs to the parent and retries,
        // so after the last child of a block the element after that block is returned. Reaching
        // root ends the walk with null, so traversal never leaves the printed subtree; elem must
        // be root or lie inside it.
        while (true) {
            if (elem == root) {
                return null;
            }
            for (Node node = elem.getNextSibling(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    return (Element) node;
                }
            }
            elem = (Element) elem.getParentNode();
        }
    }

    /**
     * The lexer produces END_ARGS, STRING, CALL, VALUE and VARREF; BOOLEAN and DOUBLE appear only
     * after a function stores its result through setBoolean or setDouble.
     */
    private enum TokenType {
        END_ARGS, STRING, CALL, VALUE, BOOLEAN, DOUBLE,
        VARREF,
    }

    /**
     * Get a length specification as a number.
     *
     * @param str Length specification.
     * @return The length in points.
     */
    static double toLength(String str) {
        // Used for every numeric literal, quoted or not, and for variable values, so all numbers
        // in expressions go through this one conversion.
        return LengthUnit.toPoints(str);
    }

    /**
     * SPDL implementation for one prt instance. Non-shared state variables.
     */
    private final class SPDLPrinter {

        private final DCPrinter printer;
        /**
         * Current position, changed only by move elements; drawing elements use it as their
         * default origin, and cur-x and cur-y read it.
         */
        private double x, y;
        /**
         * for-each-page elements in the order met during this run; none is ever removed, so an
         * element met twice is replayed twice by PageHook.
         */
        private final List<Element> hooks;
        /**
         * Variables keyed by name without the leading $. They are written by set elements and the
         * set function and read through $name references.
         */
        private final Map<String, String> vars;

        SPDLPrinter(DCPrinter printer) {
            this.printer = printer;
            this.vars = new HashMap<>();
            this.hooks = new ArrayList<>();
        }

        /**
         * An expression for processing.
         */
        private final class Expr {

            final String expr;
            final char[] chars;
            /**
             * Read cursor into chars; every consumed token advances it, and atEnd requires it to
             * reach the end.
             */
            private int p;

            /**
             * token holds the text of the last VALUE, VARREF, CALL or STRING token, or a string
             * result. tokenType holds its kind or, after a call, the kind of the result. doubleVal
             * and booleanVal are meaningful only while tokenType is DOUBLE or BOOLEAN.
             */
            String token;
            TokenType tokenType;
            double doubleVal;
            boolean booleanVal;

            Expr(String expr) {
                this.p = 0;
                this.expr = expr;
                this.chars = expr.toCharArray();
            }

            private boolean isWhiteSpace(char c) {
                return c == ' ' || c == '\t' || c == '\n' || c == '\r';
            }

            /**
             * Called after the single top-level argument has been read. For "1pt, 2pt", reading
             * "1pt" also consumes the comma and leaves p at 4, so this throws.
             */
            void atEnd() throws InvalidSPDLException {
                if (p != chars.length) {
                    throw new InvalidSPDLException(expr + ": unexpected element at " + p);
                }
            }

            /**
             * Reads one token and steps past a following comma, returning false only when nothing
             * but whitespace is left. A comma in token position marks an empty argument, as in
             * sum(,1), and is rejected.
             */
            boolean nextToken() throws InvalidSPDLException {
                while (p < chars.length && isWhiteSpace(chars[p])) {
                    p++;
                }
                if (p == chars.length) {
                    return false;
                }
                if (chars[p] == ',') {
                    throw new InvalidSPDLException(expr + ": unexpected ,");
                }
                // A closing ) is finished by the shared step below, like a quoted string, so it
                // too must be followed by a comma, another ) or the end.
                if (chars[p] == ')') {
                    tokenType = TokenType.END_ARGS;
                } else {
                    // There are no escapes: the string ends at the next copy of its opening quote,
                    // so a single-quoted string may contain double quotes but never its own quote
                    // character.
                    if (chars[p] == '\'' || chars[p] == '"') {
                        // String. Get to closing quote.
                        int s = p;
                        p++;
                        while (p < chars.length && chars[p] != chars[s]) {
                            p++;
                        }
                        if (p == chars.length) {
                            throw new InvalidSPDLException(expr + ": unterminated " + chars[s]);
                        }
                        // The token excludes the quotes; p stays on the closing quote, which the
                        // shared step below skips.
                        token = expr.substring(s + 1, p);
                        tokenType = TokenType.STRING;
                    } else {
                        // Value or function call. Get to next comma, ( or ).
                        int s = p;
                        // Unquoted tokens run up to the next comma or parenthesis and are trimmed
                        // only at the ends, so "a b," yields the token "a b".
                        while (p < chars.length && chars[p] != ',' && chars[p] != ')' && chars[p] != '(') {
                            p++;
                        }
                        token = expr.substring(s, p).trim();
                        if (token.startsWith("$")) {
                            tokenType = TokenType.VARREF;
                        } else {
                            tokenType = TokenType.VALUE;
                        }
                        // A comma is consumed with the token, and a ( turns the name into a CALL
                        // with p on its first argument. A ) is left unread so that the next call
                        // returns END_ARGS; "sum(1pt)" therefore gives CALL sum, VALUE 1pt, then
                        // END_ARGS.
                        if (p != chars.length) {
                            if (chars[p] == ',') {
                                p++;
                            } else if (chars[p] == '(') {
                                tokenType = TokenType.CALL;
                                p++;
                            }
                        }
                        return true;
                    }
                }
                // Shared by quoted strings and ): step past the closing character and any
                // whitespace. After that only a comma (consumed), a ) (left for the next call) or
                // the end is accepted, so "'a' 'b'" fails on the second quote.
                p++;
                while (p < chars.length && isWhiteSpace(chars[p])) {
                    p++;
                }
                if (p < chars.length) {
                    if (chars[p] == ',') {
                        p++;
                    } else if (chars[p] != ')') {
                        throw new InvalidSPDLException(expr + ": unexpected " + chars[p]);
                    }
                }
                return true;
            }

            /**
             * Strips only the first character for the lookup, so $w reads entry w. An unset
             * variable is an error, not an empty value.
             */
            String getVar(String var) throws InvalidSPDLException {
                String rv = vars.get(var.substring(1));
                if (rv == null) {
                    throw new InvalidSPDLException(expr + ": " + var + ": no such var");
                }
                return rv;
            }

            /**
             * DOUBLE results are used directly, while literals, quoted strings and variable values
             * go through toLength, so '12' and 12 convert alike. A BOOLEAN result, a pending CALL
             * or END_ARGS cannot be converted.
             */
            double tokenToDouble() throws InvalidSPDLException {
                if (tokenType == TokenType.DOUBLE) {
                    return doubleVal;
                }
                if (tokenType == TokenType.STRING || tokenType == TokenType.VALUE) {
                    return toLength(token);
                }
                if (tokenType == TokenType.VARREF) {
                    return toLength(getVar(token));
                }
                throw new InvalidSPDLException(expr + ": can't convert " + tokenType + " to number");
            }

            /**
             * Only the exact lowercase words true and false are accepted; True or 1 throw.
             */
            boolean toBoolean(String str) throws InvalidSPDLException {
                if ("true".equals(str)) {
                    return true;
                }
                if ("false".equals(str)) {
                    return false;
                }
                throw new InvalidSPDLException(expr + ": can't convert " + str + " to boolean");
            }

            /**
             * Same dispatch as tokenToDouble, so a numeric result such as that of sum cannot serve
             * as a condition.
             */
            boolean tokenToBoolean() throws InvalidSPDLException {
                if (tokenType == TokenType.BOOLEAN) {
                    return booleanVal;
                }
                if (tokenType == TokenType.STRING || tokenType == TokenType.VALUE) {
                    return toBoolean(token);
                }
                if (tokenType == TokenType.VARREF) {
                    return toBoolean(getVar(token));
                }
                throw new InvalidSPDLException(expr + ": can't convert " + tokenType + " to boolean");
            }

            /**
             * doubleFmt applies only to DOUBLE results and must be a String.format pattern that
             * takes one double; with null, Double.toString is used, giving 3.0 for three.
             * Literals, strings and variables are returned as text unchanged.
             */
            String tokenToString(String doubleFmt) throws InvalidSPDLException {
                if (tokenType == TokenType.BOOLEAN) {
                    return booleanVal ? "true" : "false";
                }
                if (tokenType == TokenType.DOUBLE) {
                    if (doubleFmt == null) {
                        return Double.toString(doubleVal);
                    }
                    return String.format(doubleFmt, doubleVal);
                }
                if (tokenType == TokenType.STRING || tokenType == TokenType.VALUE) {
                    return token;
                }
                if (tokenType == TokenType.VARREF) {
                    return getVar(token);
                }
                throw new InvalidSPDLException(expr + ": can't convert " + tokenType + " to string");
            }

            /**
             * Reads one argument and, if it is a call, evaluates it in place so the caller finds
             * the call's result in the token fields. A ) where an argument is required, as in
             * neg(), is an error.
             */
            void evalArg() throws InvalidSPDLException {
                if (!nextToken()) {
                    throw new InvalidSPDLException(expr + ": unexpected end of expression");
                }
                if (tokenType == TokenType.CALL) {
                    callFunc(this);
                } else if (tokenType == TokenType.END_ARGS) {
                    throw new InvalidSPDLException(expr + ": unexpected end of args");
                }
            }

            /**
             * Variant for functions with a variable argument count. It returns false on the
             * closing ), which is then already consumed, so its callers must not call endArgs.
             */
            boolean nextArg() throws InvalidSPDLException {
                if (!nextToken()) {
                    throw new InvalidSPDLException(expr + ": unexpected end of expression");
                }
                if (tokenType == TokenType.CALL) {
                    callFunc(this);
                } else if (tokenType == TokenType.END_ARGS) {
                    return false;
                }
                return true;
            }

            /**
             * These pair evalArg with a conversion and read the fixed leading arguments of
             * functions.
             */
            double evalDoubleArg() throws InvalidSPDLException {
                evalArg();
                return tokenToDouble();
            }

            boolean evalBooleanArg() throws InvalidSPDLException {
                evalArg();
                return tokenToBoolean();
            }

            String evalStringArg(String doubleFmt) throws InvalidSPDLException {
                evalArg();
                return tokenToString(doubleFmt);
            }

            /**
             * Closes a fixed-arity call by requiring the next token to be ), so neg(1,2) fails
             * here. Reading ) sets tokenType to END_ARGS, so the result type the function stored
             * beforehand is saved and restored. A ) leaves token, doubleVal and booleanVal
             * untouched, so the result survives.
             */
            void endArgs() throws InvalidSPDLException {
                TokenType resultType = tokenType;
                if (!nextToken()) {
                    throw new InvalidSPDLException(expr + ": unexpected end of expression");
                }
                if (tokenType != TokenType.END_ARGS) {
                    throw new InvalidSPDLException(expr + ": unexpeceted " + token + " at end of arguments");
                }
                tokenType = resultType;
            }

            /**
             * Entry points for a whole attribute value: exactly one argument, possibly a nested
             * call, with nothing after it.
             */
            double asDouble() throws InvalidSPDLException {
                double rv = evalDoubleArg();
                atEnd();
                return rv;
            }

            boolean asBoolean() throws InvalidSPDLException {
                boolean rv = evalBooleanArg();
                atEnd();
                return rv;
            }

            String asString(String doubleFmt) throws InvalidSPDLException {
                String rv = evalStringArg(doubleFmt);
                atEnd();
                return rv;
            }

            /**
             * Functions report their results through these setters, overwriting the fields the
             * caller reads next.
             */
            void setDouble(double doubleVal) {
                this.doubleVal = doubleVal;
                tokenType = TokenType.DOUBLE;
            }

            void setBoolean(boolean booleanVal) {
                this.booleanVal = booleanVal;
                tokenType = TokenType.BOOLEAN;
            }

            void setString(String str) {
                this.token = str;
                tokenType = TokenType.STRING;
            }

        }

        /**
         * Each conversion parses a fresh Expr, so no lexer state survives between attribute
         * values; only vars and the position are shared.
         */
        private double toDouble(String str) throws InvalidSPDLException {
            return new Expr(str).asDouble();
        }

        private boolean toBoolean(String str) throws InvalidSPDLException {
            return new Expr(str).asBoolean();
        }

        private String toString(String str, String doubleFmt) throws InvalidSPDLException {
            return new Expr(str).asString(doubleFmt);
        }

        /**
         * Needs at least two arguments, because the first two go through evalDoubleArg, which
         * rejects a ). nextArg then adds further ones until the ), so sum(a, b, c) adds all three
         * while sum(a) fails. No endArgs follows, since nextArg has already consumed the ).
         */
        private void func_sum(Expr expr) throws InvalidSPDLException {
            double d = expr.evalDoubleArg();
            d += expr.evalDoubleArg();
            while (expr.nextArg()) {
                d += expr.tokenToDouble();
            }
            expr.setDouble(d);
        }

        private void func_neg(Expr expr) throws InvalidSPDLException {
            expr.setDouble(-expr.evalDoubleArg());
            expr.endArgs();
        }

        private void func_mul(Expr expr) throws InvalidSPDLException {
            expr.setDouble(expr.evalDoubleArg() * expr.evalDoubleArg());
            expr.endArgs();
        }

        /**
         * Plain double division: a zero divisor yields infinity or NaN, not an error.
         */
        private void func_div(Expr expr) throws InvalidSPDLException {
            expr.setDouble(expr.evalDoubleArg() / expr.evalDoubleArg());
            expr.endArgs();
        }

        private void func_not(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(!expr.evalBooleanArg());
            expr.endArgs();
        }

        /**
         * or, and and xor use the non-short-circuit operators on purpose. Both arguments must be
         * read so the parser reaches the ); skipping the second read would leave it for endArgs,
         * which would then fail.
         */
        private void func_or(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(expr.evalBooleanArg() | expr.evalBooleanArg());
            expr.endArgs();
        }

        private void func_and(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(expr.evalBooleanArg() & expr.evalBooleanArg());
            expr.endArgs();
        }

        private void func_xor(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(expr.evalBooleanArg() ^ expr.evalBooleanArg());
            expr.endArgs();
        }

        /**
         * At least one argument; later ones are compared as they are read, so min(a) returns a.
         */
        private void func_min(Expr expr) throws InvalidSPDLException {
            double d = expr.evalDoubleArg();
            while (expr.nextArg()) {
                double d2 = expr.tokenToDouble();
                if (d2 < d) {
                    d = d2;
                }
            }
            expr.setDouble(d);
        }

        /**
         * Same scheme as min, keeping the larger value.
         */
        private void func_max(Expr expr) throws InvalidSPDLException {
            double d = expr.evalDoubleArg();
            while (expr.nextArg()) {
                double d2 = expr.tokenToDouble();
                if (d2 > d) {
                    d = d2;
                }
            }
            expr.setDouble(d);
        }

        /**
         * Exact double comparison with no tolerance.
         */
        private void func_equals(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(expr.evalDoubleArg() == expr.evalDoubleArg());
            expr.endArgs();
        }

        private void func_greater(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(expr.evalDoubleArg() > expr.evalDoubleArg());
            expr.endArgs();
        }

        private void func_less(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(expr.evalDoubleArg() < expr.evalDoubleArg());
            expr.endArgs();
        }

        private void func_greater_or_equals(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(expr.evalDoubleArg() >= expr.evalDoubleArg());
            expr.endArgs();
        }

        private void func_less_or_equals(Expr expr) throws InvalidSPDLException {
            expr.setBoolean(expr.evalDoubleArg() <= expr.evalDoubleArg());
            expr.endArgs();
        }

        /**
         * Reports the position left by the last move; drawing elements do not change it.
         */
        private void func_cur_x(Expr expr) throws InvalidSPDLException {
            expr.setDouble(this.x);
            expr.endArgs();
        }

        private void func_cur_y(Expr expr) throws InvalidSPDLException {
            expr.setDouble(this.y);
            expr.endArgs();
        }

        /**
         * Printer values are read when the expression is evaluated, not when the document is
         * loaded.
         */
        private void func_page_width(Expr expr) throws InvalidSPDLException {
            expr.setDouble(printer.getPageWidth());
            expr.endArgs();
        }

        private void func_page_height(Expr expr) throws InvalidSPDLException {
            expr.setDouble(printer.getPageHeight());
            expr.endArgs();
        }

        private void func_page_number(Expr expr) throws InvalidSPDLException {
            expr.setDouble(printer.getPageNumber());
            expr.endArgs();
        }

        /**
         * Font metrics come from the printer at evaluation time, after any preceding font element
         * has been applied.
         */
        private void func_font_height(Expr expr) throws InvalidSPDLException {
            expr.setDouble(printer.getFontMetrics().height);
            expr.endArgs();
        }

        private void func_font_ascdesc(Expr expr) throws InvalidSPDLException {
            DCPrinter.FontMetrics fm = printer.getFontMetrics();
            expr.setDouble(fm.ascent + fm.descent);
            expr.endArgs();
        }

        private void func_text_width(Expr expr) throws InvalidSPDLException {
            // The argument is turned into text first; a numeric result is written with
            // Double.toString before it is measured.
            expr.setDouble(printer.getTextMetrics(expr.evalStringArg(null)).width);
            expr.endArgs();
        }

        /**
         * Takes a format and then a value. The inner call reads the first argument before the
         * outer call reads the second, so string('%.2f', div(a, b)) formats the quotient with two
         * decimals. Text values are returned unchanged.
         */
        private void func_string(Expr expr) throws InvalidSPDLException {
            expr.setString(expr.evalStringArg(expr.evalStringArg(null)));
            expr.endArgs();
        }

        /**
         * Concatenates one or more arguments as text; numeric results use Double.toString because
         * no format is passed.
         */
        private void func_strcat(Expr expr) throws InvalidSPDLException {
            String s = expr.evalStringArg(null);
            while (expr.nextArg()) {
                s += expr.tokenToString(null);
            }
            expr.setString(s);
        }

        /**
         * Stores the second argument as text under the name given by the first, and put evaluates
         * its arguments left to right in that order. A numeric value is stored in Double.toString
         * form and read back later through toLength. The value's type stays as the call's result,
         * so set can be nested inside another expression.
         */
        private void func_set(Expr expr) throws InvalidSPDLException {
            vars.put(expr.evalStringArg(null), expr.evalStringArg(null));
            expr.endArgs();
        }

        /**
         * Entered with token holding the function name and p just after its (. Each handler
         * consumes its arguments up to and including the ) and leaves its result in the token
         * fields. Names match case-sensitively.
         */
        private void callFunc(Expr expr) throws InvalidSPDLException {
            String func = expr.token;
            if (expr.token.equals("sum")) {
                func_sum(expr);
            } else if (expr.token.equals("neg")) {
                func_neg(expr);
            } else if (expr.token.equals("mul")) {
                func_mul(expr);
            } else if (expr.token.equals("div")) {
                func_div(expr);
            } else if (expr.token.equals("cur-x")) {
                func_cur_x(expr);
            } else if (expr.token.equals("cur-y")) {
                func_cur_y(expr);
            } else if (expr.token.equals("page-width")) {
                func_page_width(expr);
            } else if (expr.token.equals("page-height")) {
                func_page_height(expr);
            } else if (expr.token.equals("page-number")) {
                func_page_number(expr);
            } else if (expr.token.equals("font-height")) {
                func_font_height(expr);
            } else if (expr.token.equals("font-ascdesc")) {
                func_font_ascdesc(expr);
            } else if (expr.token.equals("text-width")) {
                func_text_width(expr);
            } else if (expr.token.equals("min")) {
                func_min(expr);
            } else if (expr.token.equals("max")) {
                func_max(expr);
            } else if (expr.token.equals("not")) {
                func_not(expr);
            } else if (expr.token.equals("and")) {
                func_and(expr);
            } else if (expr.token.equals("or")) {
                func_or(expr);
            } else if (expr.token.equals("xor")) {
                func_xor(expr);
            } else if (expr.token.equals("equals")) {
                func_equals(expr);
            } else if (expr.token.equals("greater")) {
                func_greater(expr);
            } else if (expr.token.equals("less")) {
                func_less(expr);
            } else if (expr.token.equals("greater-or-equals")) {
                func_greater_or_equals(expr);
            } else if (expr.token.equals("less-or-equals")) {
                func_less_or_equals(expr);
            } else if (expr.token.equals("string")) {
                func_string(expr);
            } else if (expr.token.equals("strcat")) {
                func_strcat(expr);
            } else if (expr.token.equals("set")) {
                func_set(expr);
            } else {
                throw new InvalidSPDLException(func + ": invalid function");
            }
        }

        /**
         * The default applies only when the attribute is absent; an attribute that is present is
         * always parsed and never replaced by the default.
         */
        private double toDouble(Element elem, String attr, double deflt) throws InvalidSPDLException {
            if (elem.hasAttribute(attr)) {
                return new Expr(elem.getAttribute(attr)).asDouble();
            } else {
                return deflt;
            }
        }

        /**
         * Prints the element children in order and ignores other nodes. With stopOnEndPage set,
         * the first stop element returned by print, from an end-page or from one inside an if,
         * ends the loop and is returned. Otherwise printing continues past page ends and null is
         * returned.
         */
        Element printChildren(Element element, boolean stopOnEndPage) throws InvalidSPDLException, PrtException {
            for (Node childn = element.getFirstChild(); childn != null; childn = childn.getNextSibling()) {
                if (childn instanceof Element) {
                    Element child = (Element) childn;
                    Element stopElem = print(child, stopOnEndPage);
                    if (stopOnEndPage && stopElem != null) {
                        return stopElem;
                    }
                }
            }
            return null;
        }

        /**
         * Prints element and then every element that follows it in document order up to the end of
         * root, as found by getNextElement. It returns the first non-null stop element that print
         * returns.
         */
        Element printElems(Element element, boolean stopOnEndPage) throws InvalidSPDLException, PrtException {
            while (element != null) {
                Element stopElem = print(element, stopOnEndPage);
                if (stopElem != null) {
                    return stopElem;
                }
                element = getNextElement(element);
            }
            return null;
        }

        /**
         * Interprets one element and returns the end-page element that ended a page, or null. Most
         * attributes are expressions, but the text attribute of text and set elements is taken
         * literally.
         */
        Element print(Element child, boolean stopOnEndPage) throws InvalidSPDLException, PrtException {
            if (isElement(child, "font")) {
                String family = child.getAttribute("family");
                // size is a required expression; slant and weight must be exact constant names of
                // the printer enums, or valueOf throws IllegalArgumentException.
                double size = toDouble(child.getAttribute("size"));
                DCPrinter.FontSlant slant;
                if (child.hasAttribute("slant")) {
                    slant = DCPrinter.FontSlant.valueOf(child.getAttribute("slant"));
                } else {
                    slant = DCPrinter.FontSlant.normal;
                }
                DCPrinter.FontWeight weight;
                if (child.hasAttribute("weight")) {
                    weight = DCPrinter.FontWeight.valueOf(child.getAttribute("weight"));
                } else {
                    weight = DCPrinter.FontWeight.normal;
                }
                printer.setFont(family, size, slant, weight);
            } else if (isElement(child, "move")) {
                double ix, iy;
                // With relative true, x and y are offsets from the current position; otherwise
                // they are absolute. An absent coordinate keeps its current value, so a relative
                // move with only y changes only y.
                if (child.hasAttribute("relative") && toBoolean(child.getAttribute("relative"))) {
                    ix = this.x;
                    iy = this.y;
                } else {
                    ix = 0;
                    iy = 0;
                }
                if (child.hasAttribute("x")) {
                    this.x = ix + toDouble(child.getAttribute("x"));
                }
                if (child.hasAttribute("y")) {
                    this.y = iy + toDouble(child.getAttribute("y"));
                }
            } else if (isElement(child, "line")) {
                // The start defaults to the current position and the end to the start, so giving
                // only to-y draws a line parallel to the y axis from the current point. Thickness
                // defaults to 1.
                double x1 = toDouble(child, "x", this.x);
                double y1 = toDouble(child, "y", this.y);
                double x2 = toDouble(child, "to-x", x1);
                double y2 = toDouble(child, "to-y", y1);
                double t = toDouble(child, "thickness", 1);

                printer.setLineWidth(t);
                printer.drawLine(x1, y1, x2, y2);
            } else if (isElement(child, "rectangle")) {
                double x1 = toDouble(child, "x", this.x);
                double y1 = toDouble(child, "y", this.y);
                double w, h;
                // Size comes from width, or else from to-x minus the start x: with x at 10 and
                // to-x at 50 the width is 40. Height works the same way with to-y.
                if (child.hasAttribute("width")) {
                    w = toDouble(child.getAttribute("width"));
                } else {
                    w = toDouble(child.getAttribute("to-x")) - x1;
                }
                if (child.hasAttribute("height")) {
                    h = toDouble(child.getAttribute("height"));
                } else {
                    h = toDouble(child.getAttribute("to-y")) - y1;
                }
                double t = toDouble(child, "thickness", 1);
                printer.setLineWidth(t);
                printer.drawRectangle(x1, y1, w, h);
            } else if (isElement(child, "fill")) {
                // Same geometry rules as rectangle, but without a thickness.
                double x1 = toDouble(child, "x", this.x);
                double y1 = toDouble(child, "y", this.y);
                double w, h;
                if (child.hasAttribute("width")) {
                    w = toDouble(child.getAttribute("width"));
                } else {
                    w = toDouble(child.getAttribute("to-x")) - x1;
                }
                if (child.hasAttribute("height")) {
                    h = toDouble(child.getAttribute("height"));
                } else {
                    h = toDouble(child.getAttribute("to-y")) - y1;
                }
                printer.fillRectangle(x1, y1, w, h);
            } else if (isElement(child, "text")) {
                double x1 = toDouble(child, "x", this.x);
                double y1 = toDouble(child, "y", this.y);
                // The text is drawn exactly as written, without evaluation; eval-text is the
                // evaluating form.
                printer.drawText(x1, y1, child.getAttribute("text"));
            } else if (isElement(child, "color")) {
                // Each component is evaluated as a number and truncated toward zero by the cast,
                // so 127.9 becomes 127.
                int red = (int) toDouble(child.getAttribute("red"));
                int green = (int) toDouble(child.getAttribute("green"));
                int blue = (int) toDouble(child.getAttribute("blue"));
                printer.setColorRGB8(red, green, blue);
            } else if (isElement(child, "eval-text")) {
                String format;
                if (child.hasAttribute("format")) {
                    format = child.getAttribute("format");
                } else {
                    // The default %f writes numeric results with six decimals, so 2.5 prints as
                    // 2.500000; text results ignore the format.
                    format = "%f";
                }
                double x1 = toDouble(child, "x", this.x);
                double y1 = toDouble(child, "y", this.y);
                printer.drawText(x1, y1, toString(child.getAttribute("eval"), format));
            } else if (isElement(child, "image")) {
                double x1 = toDouble(child, "x", this.x);
                double y1 = toDouble(child, "y", this.y);
                String file = child.getAttribute("file");
                try {
                    // With neither width nor height the image is drawn at its own size; if only
                    // one is given, the other is passed as 0.
                    if (!child.hasAttribute("width") && !child.hasAttribute("height")) {
                        printer.drawImage(x1, y1, getImage(file));
                    } else {
                        double w = toDouble(child, "width", 0);
                        double h = toDouble(child, "height", 0);
                        printer.drawImage(x1, y1, w, h, getImage(file));
                    }
                } catch (IOException ex) {
                    // Read failures surface as PrtException naming the file, keeping the
                    // IOException as the cause.
                    throw new PrtException(file + ": image loading failed", ex);
                }
            } else if (isElement(child, "end-page")) {
                try {
                    // Ends the current page and, when end-doc is true, the document. It then
                    // returns this element so that callers printing with stopOnEndPage can stop
                    // after the page.
                    printer.finishPage();
                    if (child.hasAttribute("end-doc") && toBoolean(child.getAttribute("end-doc"))) {
                        printer.finishDocument();
                    }
                    return child;
                } catch (PrtException ex) {
                    // PageHook.run wraps InvalidSPDLException in PrtException; when a PrtException
                    // carries one as its cause, it is rethrown as the original exception.
                    if (ex.getCause() instanceof InvalidSPDLException) {
                        throw (InvalidSPDLException) ex.getCause();
                    } else {
                        throw ex;
                    }
                }
            } else if (isElement(child, "for-each-page")) {
                // Nothing is drawn here; the children are printed each time the printer runs the
                // PageHook, starting once this element has been met.
                hooks.add(child);
            } else if (isElement(child, "if")) {
                // test must evaluate to exactly true or false. A stop element from the children is
                // passed on, so an end-page inside an if still ends the caller's loop.
                if (toBoolean(child.getAttribute("test"))) {
                    return printChildren(child, stopOnEndPage);
                }
            } else if (isElement(child, "set")) {
                // The variable name is itself an expression, so a plain name is stored as written.
                // text stores its value literally, while value is evaluated.
                if (child.hasAttribute("text")) {
                    vars.put(toString(child.getAttribute("var"), null), child.getAttribute("text"));
                } else {
                    vars.put(toString(child.getAttribute("var"), null), toString(child.getAttribute("value"), null));
                }
            } else {
                // Anything else is an error, including elements from other namespaces; the message
                // uses the node's toString.
                throw new InvalidSPDLException(child + ": unexpected element");
            }
            return null;
        }

        /**
         * Replays every for-each-page element registered so far, with stopOnEndPage false so an
         * end-page inside a hook does not end the replay. Because run may throw only PrtException,
         * InvalidSPDLException is wrapped.
         */
        final class PageHook implements PrtHook {

            @Override
            public void run(DCPrinter prt) throws PrtException {
                for (Element hook : hooks) {
                    try {
                        printChildren(hook, false);
                    } catch (InvalidSPDLException ex) {
                        throw new PrtException(ex);
                    }
                }
            }
        }

        /**
         * Each hook returned here reads the same hooks list, so elements registered later are
         * included too.
         */
        PageHook getPageHook() {
            return new PageHook();
        }

    }

    /**
     * Print SPDL to a document. A document is a sequence of pages. Each page is
     * a sequence of text, objects and images.
     *
     * @param printer The printer to draw on.
     * @throws InvalidSPDLException
     * @throws PrtException
     */
    public void print(DCPrinter printer) throws InvalidSPDLException, PrtException {
        SPDLPrinter p = new SPDLPrinter(printer);
        SPDLPrinter.PageHook hook = p.getPageHook();
        // The hook is registered before any element is printed and removed in finally, so a run
        // that throws leaves no hook on the printer.
        printer.addPageHook(hook);
        try {
            // The top level prints with stopOnEndPage false, so the whole document goes out in one
            // pass across any number of end-page elements.
            p.printChildren(root, false);
        } finally {
            printer.removePageHook(hook);
            // Clearing here keeps images from being held between runs; the next print reads the
            // files again.
            imageCache.clear();
        }
    }

    private Image getImage(String imageFile) throws IOException {
        // Each path is read from disk once and the decoded image is reused for later elements that
        // name the same path.
        Image image = imageCache.get(imageFile);
        if (image == null) {
            image = ImageIO.read(new File(imageFile));
            imageCache.put(imageFile, image);
        }
        return image;
    }
}
