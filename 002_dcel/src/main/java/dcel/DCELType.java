/*
 * Names the value types a script can declare and tests Java values against them. isCompatible maps
 * each type to the Java representations the interpreter uses, and parse reads one type keyword
 * from the token stream.
 */
package dcel;

public enum DCELType
{
    ANY, BOOLEAN, INTEGER, ARRAY, OBJECT, FUNCTION;

    public boolean
    isCompatible(Object value)
    {
        // ANY accepts null; each other type rejects it, through instanceof or an explicit check.
        switch (this)
        {
            case ANY:
                return true;
            case BOOLEAN:
                return value instanceof Boolean;
            case INTEGER:
                return value instanceof Integer;
            case ARRAY:
                // Strings count as arrays, which is how a string object's "String" member, a Java
                // String, fits its ARRAY declaration; any Java array class also passes.
                if (value == null) {
                    return false;
                } else if (value instanceof String) {
                    return true;
                } else if (value.getClass().isArray()) {
                    return true;
                } else {
                    return false;
                }
            case OBJECT:
                // OBJECT is the remainder: any non-null value not of the other kinds, such as a
                // Variables string object.
                if (value == null) {
                    return false;
                } else if (value instanceof Boolean) {
                    return false;
                } else if (value instanceof Integer) {
                    return false;
                } else if (value instanceof String) {
                    return false;
                } else if (value instanceof Function) {
                    return false;
                } else if (value.getClass().isArray()) {
                    return false;
                } else {
                    return true;
                }
            case FUNCTION:
                return value instanceof Function;
            default:
                // Reached only by a constant without its own case above.
                throw new IllegalStateException(this + ": unsupported type");
        }
    }

    public static DCELType
    parse(Tokenizer tokenizer)
    {
        // Consumes exactly one token, which must be one of five type keywords; ANY has no keyword
        // and cannot be produced here.
        String name = tokenizer.requireToken();
        Keyword kw = Keyword.getKeyword(name);
        if (kw == null)
            throw new ProgramParseException("unexpected " + name, tokenizer);

        switch (kw)
        {
            case ISOBJ:
                return OBJECT;
            case ISFUNC:
                return FUNCTION;
            case ISVECT:
                return ARRAY;
            case ISBOOL:
                return BOOLEAN;
            case ISINT:
                return INTEGER;
            default:
                throw new ProgramParseException("unexpected " + name, tokenizer);
        }
    }
}
