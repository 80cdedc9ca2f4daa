package dcel;

/**
 * Object variable
 */
class VariableInfo
{
    /** Variable name */
    final String name;

    /** Variable can only be initialized one time */
    final boolean _final;

    /** Within this block, the index of this variable */
    final int index;

    /** Type of variable */
    final DCELType type;

    /** Is it private? */
    final boolean _private;

    /** Line number of var declaration */
    final int line;

    final boolean local;

    /**
     * The index selects the slot in the owning scope's values array, so it must match that scope's
     * layout.
     */
    VariableInfo(String name, boolean isFinal, int index, DCELType type, boolean isPrivate, int line, boolean local)
    {
        this.name = name;
        this._final = isFinal;
        this.index = index;
        this.type = type;
        this._private = isPrivate;
        this.line = line;
        this.local = local;
    }

    /**
     * Pairs a variable with a scope identified by index rather than by object.
     */
    static class ParseLocation
    {
        /** Index of scope */
        final int scopeIndex;

        /** Variable */
        final VariableInfo vi;

        ParseLocation(int scopeIndex, VariableInfo vi)
        {
            this.scopeIndex = scopeIndex;
            this.vi = vi;
        }
    }

    /**
     * Pairs a variable with the concrete scope object that holds its value.
     */
    static class RuntimeLocation
    {
        /** Variable scope */
        final Variables scope;

        /** Variable */
        final VariableInfo vi;

        RuntimeLocation(Variables scope, VariableInfo vi)
        {
            this.scope = scope;
            this.vi = vi;
        }
    }
}
