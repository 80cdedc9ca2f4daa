/*
 * Gives the scripting language its built-in string type. makeString wraps a Java String in a
 * Variables object whose final members hold the text, its length and one NativeFunction per string
 * operation, each bound to that same object. When a script calls one of those members, the
 * matching singleton NativeCode reads the receiver through ctx.getCurrentObject() and converts it
 * and any string arguments to Java text with the toJavaString family. It then does the work with
 * java.lang.String and wraps any text result through makeString again, so every text result is a
 * fresh string object. The conversion helpers accept a Java String, an Object[] of Integer char
 * codes, or a string object, and they throw InvalidProgramException when given a context and
 * IllegalArgumentException when not.
 */
package dcel;

import java.io.UnsupportedEncodingException;

public class DCELString
{
    /**
     * Returns a new string object holding the same text as the receiver, read directly from its
     * "String" member.
     */
    private static final class CloneCode implements NativeCode
    {
        /**
         * Holds no state, so one shared instance serves every string object that makeString
         * creates; the same holds for each INSTANCE below.
         */
        static final CloneCode INSTANCE = new CloneCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            Variables str = (Variables)ctx.getCurrentObject();
            return makeString(arrayToJavaString(str.get("String"), ctx));
        }
    }

    private static final class EqualsCode implements NativeCode
    {
        static final EqualsCode INSTANCE = new EqualsCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            Variables str = (Variables)ctx.getCurrentObject();
            // A non-Variables argument compares unequal rather than raising an error.
            if (!(params[0] instanceof Variables))
                return Boolean.FALSE;
            String self = arrayToJavaString(str.get("String"), ctx);
            // toJavaString without a context throws IllegalArgumentException when the argument's
            // "String" member cannot be converted, so a plain object with no text also answers
            // false.
            try {
                return Boolean.valueOf(self.equals(toJavaString(params[0])));
            } catch(IllegalArgumentException ex) {
                return Boolean.FALSE;
            }
        }
    }

    private static final class CompareCode implements NativeCode
    {
        static final CompareCode INSTANCE = new CompareCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            String self = toJavaString(ctx.getCurrentObject(), ctx);
            String other = toJavaString(params[0], ctx);
            // Returns String.compareTo as a script Integer: negative, zero or positive, e.g. "abc"
            // against "abd" gives -1.
            return self.compareTo(other);
        }
    }

    private static final class CompareIgnoreCaseCode implements NativeCode
    {
        static final CompareIgnoreCaseCode INSTANCE = new CompareIgnoreCaseCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            String self = toJavaString(ctx.getCurrentObject(), ctx);
            String other = toJavaString(params[0], ctx);
            // Case is folded before comparing, so "ABC" against "abd" gives -1 and "ABC" against
            // "abc" gives 0.
            return self.compareToIgnoreCase(other);
        }
    }

    private static final class CompareCharsCode implements NativeCode
    {
        static final CompareCharsCode INSTANCE = new CompareCharsCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            // The forms are (other, count), which compares the first count chars, or (other,
            // start, count); the function is registered with -1, so the arity is checked here.
            if (params.length != 2 && params.length != 3)
                throw new InvalidProgramException("wrong number of parameters", ctx);

            int end;
            int start;

            if (params.length == 2) {
                end = (Integer)params[1];
                start = 0;
            } else {
                start = (Integer)params[1];
                end = start + (Integer)params[2];
            }

            // Only negative indexes are rejected; indexes that are too large are clamped below
            // instead.
            if (start < 0 || end < 0)
                throw new InvalidProgramException("invalid string index", ctx);

            String self = toJavaString(ctx.getCurrentObject(), ctx);
            // Each side is cut separately and clamped to its own length, and a start past the end
            // leaves that side empty. "abcdef" against "abcxyz" with (3) compares "abc" with "abc"
            // and gives 0. With start 2 and count 10, end is 12 and clamps to 6, so "cdef" is
            // compared with "cxyz".
            if (start > self.length())
                self = "";
            else
                self = self.substring(start, end > self.length() ? self.length() : end);
            String that = toJavaString(params[0], ctx);
            if (start > that.length())
                that = "";
            else
                that = that.substring(start, end > that.length() ? that.length() : end);

            return self.compareTo(that);
        }
    }

    private static final class CompareCharsIgnoreCaseCode implements NativeCode
    {
        static final CompareCharsIgnoreCaseCode INSTANCE = new CompareCharsIgnoreCaseCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            // Same parameter forms and per-side clamping as CompareCharsCode, but the cut pieces
            // are compared with compareToIgnoreCase.
            if (params.length != 2 && params.length != 3)
                throw new InvalidProgramException("wrong number of parameters", ctx);

            int end;
            int start;

            if (params.length == 2) {
                end = (Integer)params[1];
                start = 0;
            } else {
                start = (Integer)params[1];
                end = start + (Integer)params[2];
            }

            String self = toJavaString(ctx.getCurrentObject(), ctx);
            if (start > self.length())
                self = "";
            else
                self = self.substring(start, end > self.length() ? self.length() : end);
            String that = toJavaString(params[0], ctx);
            if (start > that.length())
                that = "";
            else
                that = that.substring(start, end > that.length() ? that.length() : end);

            return self.compareToIgnoreCase(that);
        }
    }

    private static final class ParseCode implements NativeCode
    {
        static final ParseCode INSTANCE = new ParseCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            byte[]    b;

            // params[0] must be an Object[] of Integer byte values 0 to 255, the form GetBytes
            // returns; a Java String gets the same error as any other non-array.
            if (params[0] instanceof Object[]) {
                Object[] a = (Object[])params[0];
                b = new byte[a.length];
                for (int i = 0; i < a.length; i++) {
                    if (!(a[i] instanceof Integer))
                        throw new InvalidProgramException("unsupported array type", ctx);
                    int n = (Integer)a[i];
                    if (n < 0 || n > 255)
                        throw new InvalidProgramException("unsupported array type", ctx);
                    // The cast turns 128 to 255 into negative bytes with the same bit pattern,
                    // which is what UTF-8 decoding reads.
                    b[i] = (byte)n;
                }
                try {
                    // Malformed UTF-8 sequences become the replacement character U+FFFD rather
                    // than an error.
                    return makeString(new String(b, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    // Every Java platform must support UTF-8, so this checked exception is not
                    // expected and is rethrown unchecked.
                    throw new RuntimeException(ex);
                }
            } else
                throw new InvalidProgramException("unsupported array type", ctx);
        }
    }

    private static final class GetBytesCode implements NativeCode
    {
        static final GetBytesCode INSTANCE = new GetBytesCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            byte[] bytes;
            // The receiver is encoded as UTF-8, and the bytes come back as Integers 0 to 255, the
            // input Parse accepts.
            String self = toJavaString(ctx.getCurrentObject(), ctx);

            try {
                bytes = self.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }

            Object[] rv = new Object[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                int n = (int)bytes[i];
                // Masking with 0xff undoes sign extension: the byte 0xC3 that starts "é" reads as
                // -61 and is stored as 195.
                rv[i] = Integer.valueOf(n & 0xff);
            }

            return rv;
        }
    }

    private static final class SubstringCode implements NativeCode
    {
        static final SubstringCode INSTANCE = new SubstringCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            int start;
            int end;

            // With one parameter it is an end index and yields a prefix. With two they are (start,
            // count): "hello" with (1, 3) gives start 1, end 4 and "ell".
            if (params.length == 1) {
                start = 0;
                end = (Integer)params[0];
            } else if (params.length == 2) {
                start = (Integer)params[0];
                end = start + (Integer)params[1];
            } else
                throw new InvalidProgramException("wrong number of parameters", ctx);

            String self = toJavaString(ctx.getCurrentObject(), ctx);

            // Both indexes must lie in 0..length; an end equal to the length is allowed and
            // reaches the last char.
            if (start > self.length() || end > self.length() ||
                    start < 0 || end < 0)
                throw new InvalidProgramException("invalid string index", ctx);

            return makeString(self.substring(start, end));
        }
    }

    private static final class AppendCode implements NativeCode
    {
        static final AppendCode INSTANCE = new AppendCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            String  self = toJavaString(ctx.getCurrentObject(), ctx);
            String  other = toJavaString(params[0], ctx);
            // Concatenation makes a new string object; the receiver keeps its text, since its
            // members are final.
            return makeString(self + other);
        }
    }

    private static final class MakeStringCode implements NativeCode
    {
        static final MakeStringCode INSTANCE = new MakeStringCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            // The receiver is ignored, and params[0] is used as a Java String or an Object[] of
            // Integer UTF-16 units, e.g. {72, 105} gives "Hi". Unlike Parse, no UTF-8 decoding
            // happens.
            return makeString(arrayToJavaString(params[0], ctx));
        }
    }

    private static final class IndexOfCode implements NativeCode
    {
        static final IndexOfCode INSTANCE = new IndexOfCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            int start;

            // The optional second parameter is the start index, 0 by default; it may equal the
            // length, where only an empty search text matches.
            if (params.length == 1)
                start = 0;
            else if (params.length == 2)
                start = (Integer)params[1];
            else
                throw new InvalidProgramException("wrong number of parameters", ctx);

            String  self = toJavaString(ctx.getCurrentObject(), ctx);

            if (start < 0 || start > self.length())
                throw new InvalidProgramException("invalid string index", ctx);

            String seek;
            // An Integer needle is taken as one char code, so 104 searches for "h"; anything else
            // must convert to text.
            if (params[0] instanceof Integer)
                seek = new String(new char[]{(char)((int)(Integer)params[0])});
            else
                seek = toJavaString(params[0], ctx);

            // Returns String.indexOf's position, or -1 when absent.
            return self.indexOf(seek, start);
        }
    }

    private static final class LastIndexOfCode implements NativeCode
    {
        static final LastIndexOfCode INSTANCE = new LastIndexOfCode();

        @Override
        public Object
        run(EvalContext ctx, Object ... params)
        {
            int start;

            if (params.length == 1)
                start = 0;
            else if (params.length == 2)
                start = (Integer)params[1];
            else
                throw new InvalidProgramException("wrong number of parameters", ctx);

            String  self = toJavaString(ctx.getCurrentObject(), ctx);

            // without a start index, search backwards from the end
            if (params.length == 1)
                start = self.length();

            if (start < 0 || start > self.length())
                throw new InvalidProgramException("invalid string index", ctx);

            String seek;
            if (params[0] instanceof Integer)
                seek = new String(new char[]{(char)((int)(Integer)params[0])});
            else
                seek = toJavaString(params[0], ctx);

            // lastIndexOf searches backwards from start inclusive. For "abcabc" with "bc", start 3
            // returns 1, while the default start of 6 returns 4.
            return self.lastIndexOf(seek, start);
        }
    }

    private static final class FormatCode implements NativeCode
    {
        static final FormatCode INSTANCE = new FormatCode();

        @Override
        public Object
        run(EvalContext ctx, Object... params)
        {
            if (params.length == 0)
                throw new InvalidProgramException("wrong number of parameters", ctx);

            // Arguments after the format are read from params starting at index 1.
            int index = 1;
            Object[] fmtParams = params;

            // When exactly one argument follows and it is an Object[], that array becomes the
            // argument list and index drops to 0, so a lone char-code array is never formatted as
            // a %s value.
            if (params.length == 2 && params[1] instanceof Object[]) {
                fmtParams = (Object[]) params[1];
                index = 0;
            }

            // The format may be in any form toJavaChars accepts, including a string object.
            char[] fmt = toJavaChars(params[0], ctx);

            StringBuilder sb = new StringBuilder();

            // plainStart marks literal text not yet copied, fmtIndex counts conversions that
            // consumed an argument, and i is the scan position.
            int plainStart = 0;
            int fmtIndex = 0;
            int i = 0;
            for (;;) {
                while (i != fmt.length && fmt[i] != '%') {
                    i += 1;
                }

                if (plainStart < i)
                    sb.append(fmt, plainStart, i - plainStart);

                // Reaching the end with no further % is the only way out of the loop.
                if (i == fmt.length)
                    break;

                char fmtType = 0;
                int state = 0;
                // explicit 1-based parameter number given as "$n", 0 if none
                int fmtSlot = 0;

                ++i;

                // The cases fall through on purpose. Each part of a spec is optional, so a char
                // that does not fit the current state is retried by the next case, in the order
                // $slot, 0 flag, width digits, h or l, then the conversion char. For "%05d", 0
                // moves to state 2, 5 is taken as width, and d, being neither h nor l, falls into
                // case 4 and becomes fmtType.
                while (fmtType == '\0' && i < fmt.length) {
                    switch (state) {
                        case 0:
                            if (fmt[i] == '%') {
                                fmtType = '%';
                                break;
                            }
                            // The slot syntax puts $ before the number, as in "%$2s"; the loop
                            // leaves i on the last digit because the i += 1 below steps past it.
                            if (fmt[i] == '$') {
                                i++;
                                while (i < fmt.length) {
                                    if (!Character.isDigit(fmt[i])) {
                                        i--;
                                        break;
                                    }
                                    fmtSlot = fmtSlot * 10 + Character.digit(fmt[i], 10);
                                    i++;
                                }
                                state = 1;
                                break;
                            }
                        case 1:
                            if (fmt[i] == '0') {
                                state = 2;
                                break;
                            }
                        case 2:
                            // Width digits are only skipped; neither they nor the 0 flag pad the
                            // output, so "%05d" of 42 gives "42".
                            if (Character.isDigit(fmt[i])) {
                                i++;
                                while (i < fmt.length) {
                                    if (!Character.isDigit(fmt[i])) {
                                        i--;
                                        break;
                                    }
                                    i++;
                                }
                                state = 3;
                                break;
                            }
                        case 3:
                            // h and l are accepted and ignored, as every integer here is a Java
                            // int.
                            if (fmt[i] == 'h' || fmt[i] == 'l') {
                                state = 4;
                                break;
                            }
                        case 4:
                            // Any other char, including letters not handled below, becomes the
                            // type and is checked by the switch after the loop.
                            fmtType = fmt[i];
                            break;
                        default:
                            break;
                    }
                    i += 1;
                }

                // An explicit slot is 1-based and becomes 0-based here; without one, the next
                // sequential argument is used. fmtIndex also advances after explicit slots, so
                // "%$2s %s" with "a" and "b" prints "b b": the first uses slot 1, and the second
                // gets fmtIndex 1.
                if (fmtSlot == 0)
                    fmtSlot = fmtIndex;
                else
                    fmtSlot--;

                Object nextParam = null;
                // %% consumes no argument; every other type, even one rejected below, needs its
                // argument present first.
                if (fmtType != '%') {
                    if (fmtSlot + index >= fmtParams.length)
                        throw new InvalidProgramException(
                            "not enough parameters for format string " + new String(fmt), ctx
                        );
                    nextParam = fmtParams[fmtSlot + index];
                }

                switch (fmtType) {
                    case '%':
                        sb.append('%');
                        break;
                    case 'c':
                        if (nextParam instanceof Integer)
                            sb.append((char)(int)(Integer)nextParam);
                        else
                            throw new InvalidProgramException(
                                "invalid type for format parameter of type " + fmtType, ctx
                            );
                        break;
                    case 's':
                        // A null argument prints nothing, and a non-null one must convert to text.
                        if (nextParam != null)
                            sb.append(toJavaString(nextParam, ctx));
                        break;
                    case 'd':
                    // u prints the same signed decimal as d, so -1 gives "-1".
                    case 'u':
                        if (nextParam instanceof Integer)
                            sb.append(nextParam);
                        else
                            throw new InvalidProgramException(
                                "invalid type for format parameter of type " + fmtType, ctx
                            );
                        break;
                    // Integer's unsigned conversions are used for o, x and X, so -1 gives
                    // "37777777777" or "ffffffff".
                    case 'o':
                        if (nextParam instanceof Integer)
                            sb.append(Integer.toOctalString((Integer)nextParam));
                        else
                            throw new InvalidProgramException(
                                "invalid type for format parameter of type " + fmtType, ctx
                            );
                        break;
                    case 'x':
                        if (nextParam instanceof Integer)
                            sb.append(Integer.toHexString((Integer)nextParam).toLowerCase());
                        else
                            throw new InvalidProgramException(
                                "invalid type for format parameter of type " + fmtType, ctx
                            );
                        break;
                    case 'X':
                        if (nextParam instanceof Integer)
                            sb.append(Integer.toHexString((Integer)nextParam).toUpperCase());
                        else
                            throw new InvalidProgramException(
                                "invalid type for format parameter of type " + fmtType, ctx
                            );
                        break;
                    case 'p':
                        // The argument is appended through its toString form, with "null" for null
                        // and no type check.
                        sb.append(nextParam);
                        break;
                    default:
                        throw new InvalidProgramException(new String(fmt) + ": invalid format string", ctx);

                }
                // Only conversions that consumed an argument advance the sequential position.
                if (fmtType != '%')
                    fmtIndex++;
                // Literal text resumes just after the conversion char.
                plainStart = i;
            }
            return makeString(sb.toString());
        }
    }

    /**
     * Member layout shared by every string object, all final so scripts cannot reassign them.
     * "String" is declared ARRAY yet holds a Java String, which DCELType.ARRAY accepts.
     */
    private static final VariableDecl[]    strAttrs =
    {
        VariableDecl.newFinalVar("String", DCELType.ARRAY),
        VariableDecl.newFinalVar("Length", DCELType.INTEGER),
        VariableDecl.newFinalVar("Clone", DCELType.FUNCTION),
        VariableDecl.newFinalVar("Equals", DCELType.FUNCTION),
        VariableDecl.newFinalVar("Compare", DCELType.FUNCTION),
        VariableDecl.newFinalVar("CompareIgnoreCase", DCELType.FUNCTION),
        VariableDecl.newFinalVar("CompareChars", DCELType.FUNCTION),
        VariableDecl.newFinalVar("CompareCharsIgnoreCase", DCELType.FUNCTION),
        VariableDecl.newFinalVar("Cmp", DCELType.FUNCTION),
        VariableDecl.newFinalVar("CmpI", DCELType.FUNCTION),
        VariableDecl.newFinalVar("CmpN", DCELType.FUNCTION),
        VariableDecl.newFinalVar("CmpIN", DCELType.FUNCTION),
        VariableDecl.newFinalVar("Format", DCELType.FUNCTION),
        VariableDecl.newFinalVar("MakeString", DCELType.FUNCTION),
        VariableDecl.newFinalVar("Parse", DCELType.FUNCTION),
        VariableDecl.newFinalVar("GetBytes", DCELType.FUNCTION),
        VariableDecl.newFinalVar("Substring", DCELType.FUNCTION),
        VariableDecl.newFinalVar("IndexOf", DCELType.FUNCTION),
        VariableDecl.newFinalVar("LastIndexOf", DCELType.FUNCTION),
        VariableDecl.newFinalVar("Append", DCELType.FUNCTION)
    };

    public static Variables
    makeString(String str)
    {
        // A null input gives null, not an empty string object.
        if (str == null)
            return null;

        Variables obj = new Variables(strAttrs);
        obj.set("String", str);
        // Length counts UTF-16 chars, the same units as Substring and IndexOf.
        obj.set("Length", str.length());
        // Each NativeFunction is bound to obj, which its run method reads back as
        // ctx.getCurrentObject(). The count matches each run method's fixed arity, and -1 appears
        // exactly where run checks params.length itself.
        obj.set("Clone", new NativeFunction(obj, CloneCode.INSTANCE, 0));
        obj.set("Equals", new NativeFunction(obj, EqualsCode.INSTANCE, 1));
        obj.set("Compare", new NativeFunction(obj, CompareCode.INSTANCE, 1, DCELType.OBJECT));
        obj.set("CompareIgnoreCase", new NativeFunction(obj, CompareIgnoreCaseCode.INSTANCE, 1, DCELType.OBJECT));
        // The short aliases reuse the same function objects, so they must be set after the members
        // they copy.
        obj.set("Cmp", obj.get("Compare"));
        obj.set("CmpI", obj.get("CompareIgnoreCase"));
        obj.set("CompareChars", new NativeFunction(obj, CompareCharsCode.INSTANCE, -1, DCELType.OBJECT, DCELType.INTEGER, DCELType.INTEGER));
        obj.set("CompareCharsIgnoreCase", new NativeFunction(obj, CompareCharsIgnoreCaseCode.INSTANCE, -1, DCELType.OBJECT, DCELType.INTEGER, DCELType.INTEGER));
        obj.set("CmpN", obj.get("CompareChars"));
        obj.set("CmpIN", obj.get("CompareCharsIgnoreCase"));
        obj.set("MakeString", new NativeFunction(obj, MakeStringCode.INSTANCE, 1, DCELType.ARRAY));
        obj.set("Parse", new NativeFunction(obj, ParseCode.INSTANCE, 1, DCELType.ARRAY));
        obj.set("GetBytes", new NativeFunction(obj, GetBytesCode.INSTANCE, 0));
        obj.set("Append", new NativeFunction(obj, AppendCode.INSTANCE, 1));
        obj.set("Substring", new NativeFunction(obj, SubstringCode.INSTANCE, -1, DCELType.INTEGER, DCELType.INTEGER));
        obj.set("IndexOf", new NativeFunction(obj, IndexOfCode.INSTANCE, -1, DCELType.ANY, DCELType.INTEGER));
        obj.set("LastIndexOf", new NativeFunction(obj, LastIndexOfCode.INSTANCE, -1, DCELType.ANY, DCELType.INTEGER));
        obj.set("Format", new NativeFunction(obj, FormatCode.INSTANCE, -1));
        return obj;
    }

    public static char[]
    arrayToJavaChars(Object str, EvalContext ctx)
    {
        if (str instanceof String) {
            return ((String)str).toCharArray();
        } else if (str instanceof Object[]) {
            Object[] a = (Object[])str;
            char[] ca = new char[a.length];
            for (int i = 0; i < a.length; i++) {
                Object c = a[i];
                // Each Integer is cast straight to a char, keeping its low 16 bits, so 65 gives
                // 'A'.
                if (c instanceof Integer)
                    ca[i] = (char)((int)(Integer)c);
                else {
                    // Without a context the error is IllegalArgumentException, which the Variables
                    // fallbacks in toJavaChars and toJavaString catch.
                    if (ctx != null)
                        throw new InvalidProgramException("not a string array", ctx);
                    else
                        throw new IllegalArgumentException("not a string array");
                }
            }
            return ca;
        } else {
            if (ctx != null)
                throw new InvalidProgramException("not a string array", ctx);
            else
                throw new IllegalArgumentException("not an array");
        }
    }

    public static char[]
    toJavaChars(Object str, EvalContext ctx)
    {
        if (str instanceof String) {
            return ((String)str).toCharArray();
        } else if (str instanceof Object[]) {
            return arrayToJavaChars(str, ctx);
        } else if (str instanceof Variables) {
            Variables obj = (Variables)str;
            // An IllegalArgumentException from a bad "String" member is caught, so that the error
            // below reports the whole argument.
            try {
                return arrayToJavaChars(obj.get("String"), ctx);
            } catch(IllegalArgumentException ex) {
                // do nothing
            }
        }

        if (ctx != null)
            throw new InvalidProgramException("not a string object or array", ctx);
        else
            throw new IllegalArgumentException("not a string object or array");
    }

    public static String
    arrayToJavaString(Object str, EvalContext ctx)
    {
        // Unlike toJavaString, it does not look inside string objects; only a String or a
        // char-code array is accepted.
        if (str instanceof String) {
            return (String)str;
        } else if (str instanceof Object[]) {
            return new String(arrayToJavaChars(str, ctx));
        } else {
            if (ctx != null)
                throw new InvalidProgramException("not a string array", ctx);
            else
                throw new IllegalArgumentException("not an array");
        }
    }

    public static String
    toJavaString(Object str, EvalContext ctx)
    {
        if (str instanceof String) {
            return (String)str;
        } else if (str instanceof Object[]) {
            return arrayToJavaString(str);
        } else if (str instanceof Variables) {
            Variables obj = (Variables)str;
            try {
                // The member is converted without a context, so its failure comes as
                // IllegalArgumentException, is caught, and is then reported with ctx below.
                return arrayToJavaString(obj.get("String"));
            } catch(IllegalArgumentException ex) {
                // do nothing
            }
        }

        if (ctx != null)
            throw new InvalidProgramException("not a string object or array", ctx);
        else
            throw new IllegalArgumentException("not a string object or array");
    }

    public static String
    arrayToJavaString(Object str)
    {
        return arrayToJavaString(str, null);
    }

    /**
     * Overloads without a context raise IllegalArgumentException, which EqualsCode relies on to
     * answer false.
     */
    public static String
    toJavaString(Object str)
    {
        return toJavaString(str, null);
    }
}
