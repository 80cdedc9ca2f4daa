/*
 * Describes one variable to declare: its name, whether it is private or final, and its DCEL type.
 * The static factories cover each combination of the two flags and use DCELType.ANY when no type
 * is given. The Variables constructor turns an array of these into slots indexed by array
 * position, and throws IllegalArgumentException on a repeated name.
 */
package dcel;

/**
 * Variable declaration
 */
public class VariableDecl
{
    /** Variable name */
    final String name;

    /** Is this private variable? */
    final boolean _private;

    /** Variable type */
    final DCELType type;

    /** Is it final? */
    final boolean _final;

    /**
     * Arguments are stored exactly as given, with no null check.
     */
    public VariableDecl(String name, boolean isPrivate, DCELType type, boolean isFinal)
    {
        this.name = name;
        _private = isPrivate;
        this.type = type;
        _final = isFinal;
    }

    /**
     * Neither private nor final.
     */
    public static VariableDecl newVar(String name)
    {
        return new VariableDecl(name, false, DCELType.ANY, false);
    }

    public static VariableDecl newVar(String name, DCELType type)
    {
        return new VariableDecl(name, false, type, false);
    }

    public static VariableDecl newPrivateVar(String name)
    {
        return new VariableDecl(name, true, DCELType.ANY, false);
    }

    public static VariableDecl newPrivateVar(String name, DCELType type)
    {
        return new VariableDecl(name, true, type, false);
    }

    public static VariableDecl newFinalVar(String name)
    {
        return new VariableDecl(name, false, DCELType.ANY, true);
    }

    public static VariableDecl newFinalVar(String name, DCELType type)
    {
        return new VariableDecl(name, false, type, true);
    }

    /**
     * Both flags are set.
     */
    public static VariableDecl newFinalPrivateVar(String name)
    {
        return new VariableDecl(name, true, DCELType.ANY, true);
    }

    public static VariableDecl newFinalPrivateVar(String name, DCELType type)
    {
        return new VariableDecl(name, true, type, true);
    }
}
