package dcel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Variable scope. This is a regular object with variables as fields; it
 * also keeps a reference to the root scope.
 */
public class Variables
{
    /** Variable info */
    private final VariableInfo[] variables;

    /** Built variable names */
    private final Map<String, VariableInfo> variableNames;

    /** Variable values */
    private final Object[] values;

    /** Root scope */
    private final Variables rootScope;

    /**
     * Create a root global variable object
     *
     * @param rootScope root scope for DCEL code
     * @param attrs All the variables that should be declared
     */
    public Variables(Variables rootScope, VariableDecl... attrs)
    {
        this.rootScope = rootScope;
        variables = new VariableInfo[attrs.length];
        variableNames = new HashMap<>();
        values = new Object[attrs.length];
        // Each declaration's position becomes its slot index, so variables[i] and values[i] always
        // match.
        for(int i=0; i<attrs.length; i++) {
            VariableDecl attr = attrs[i];
            VariableInfo vi = variableNames.get(attr.name);
            // Duplicate names are rejected; otherwise the map would hide the earlier slot.
            if(vi != null) {
                throw new IllegalArgumentException(attr.name+": attribute specified twice");
            }
            vi = new VariableInfo(attr.name, attr._final, i, attr.type, attr._private, 0, true);
            variables[i] = vi;
            variableNames.put(vi.name, vi);
        }
    }

    public Variables(VariableDecl... attrs)
    {
        this(null, attrs);
    }

    /**
     * Create variables scope
     *
     * @param variables Array of all variables
     * @param varNames Name to variable mapping
     */
    Variables(Variables rootScope, VariableInfo[] variables, Map<String, VariableInfo> varNames)
    {
        // Shares the caller's arrays and map without copying; all values start as null.
        this.rootScope = rootScope;
        this.variables = variables;
        this.variableNames = varNames;
        this.values = new Object[variables.length];
    }

    /**
     * Create a new variables scope
     *
     * @param variables Array of all variables
     * @param varNames Name to variable mapping
     * @param copy Copy values from this object, if possible
     */
    Variables(VariableInfo[] variables, Map<String, VariableInfo> varNames, Variables copy)
    {
        this.rootScope = copy.rootScope;
        this.variables = variables;
        this.variableNames = varNames;
        this.values = new Object[variables.length];
        // Walks the old values by index, so the new layout must keep the old variables at the same
        // indices and be at least as long; a shorter array throws ArrayIndexOutOfBoundsException.
        for(int i=0; i<copy.values.length; i++) {
            if(copy.values[i] instanceof Function) {
                Function f = (Function) copy.values[i];
                // Functions bound to the old object are rebound to the new one, so their code sees
                // the new scope. Functions bound elsewhere are shared as-is.
                if(f.getObject() == copy) {
                    f = f.copy(this);
                }
                values[i] = f;
            } else {
                values[i] = copy.values[i];
            }
        }
    }

    /**
     * Create a copy of an object
     *
     * @param copy Copied object
     */
    Variables(Variables copy)
    {
        this.rootScope = copy.rootScope;
        // Layout and name map are shared with the copy; only the values are fresh.
        this.variables = copy.variables;
        this.variableNames = copy.variableNames;
        this.values = new Object[variables.length];
        for(int i=0; i<copy.values.length; i++) {
            if(copy.values[i] instanceof Function) {
                Function f = (Function) copy.values[i];
                if(f.getObject() == copy) {
                    f = f.copy(this);
                }
                values[i] = f;
            } else {
                values[i] = copy.values[i];
            }
        }
    }

    /**
     * Clear all values
     */
    void clear()
    {
        // Also makes final variables writable again, since the final check only tests for null.
        Arrays.fill(values, null);
    }

    /**
     * Get VariableInfo of variable with given name.
     *
     * @param name Name of variable
     *
     * @return VariableInfo of given variable
     */
    VariableInfo getVar(String name)
    {
        return variableNames.get(name);
    }

    /**
     * Get value of variable with given name, or null if not found
     *
     * @param name Name of variable
     *
     * @return Value of variable
     */
    public Object getValue(String name)
    {
        // Returns null both for an unknown name and for a declared variable with no value.
        VariableInfo vi = variableNames.get(name);
        if(vi == null) {
            return null;
        }
        return values[vi.index];
    }

    /**
     * Get value of variable. Fails, if variable not found
     *
     * @param name Name of variable
     *
     * @return Value of variable
     *
     * @throws IllegalArgumentException Variable not found
     */
    public Object get(String name)
    {
        VariableInfo vi = variableNames.get(name);
        if(vi == null) {
            throw new IllegalArgumentException(name);
        }
        return values[vi.index];
    }

    /**
     * Get value of variable, cast it to given type. Returns null if variable
     * cannot be found.
     *
     * @param name Name of variable
     * @param expectedType Expected type of variable
     *
     * @return value of variable
     *
     * @throws IllegalArgumentException Variable type mismatch
     */
    public <T> T getValue(String name, Class<T> expectedType)
    {
        VariableInfo vi = variableNames.get(name);
        if(vi == null) {
            return null;
        }
        Object result = values[vi.index];
        // Unlike the missing-name case, a declared but unset (null) variable throws here.
        if(result == null || !expectedType.isAssignableFrom(result.getClass())) {
            throw new IllegalArgumentException(name + ": unexpected type");
        }
        return expectedType.cast(result);
    }

    /**
     * Get value of variable, cast it to given type.
     *
     * @param name Name of variable
     * @param expectedType Expected type of variable
     *
     * @return Value of variable
     *
     * @throws IllegalArgumentException Variable not found or not the right type
     */
    public <T> T get(String name, Class<T> expectedType)
    {
        VariableInfo vi = variableNames.get(name);
        if(vi == null) {
            throw new IllegalArgumentException(name);
        }
        Object result = values[vi.index];
        if(result == null || !expectedType.isAssignableFrom(result.getClass())) {
            throw new IllegalArgumentException(name + ": unexpected type");
        }
        return expectedType.cast(result);
    }

    /**
     * Set value of variable
     *
     * @param name Name of variable
     * @param value Value to be set
     */
    public void set(String name, Object value)
    {
        // Skips the private, final and type checks that set(EvalContext, ...) applies.
        VariableInfo vi = variableNames.get(name);
        if(vi == null) {
            throw new IllegalArgumentException(name);
        }
        values[vi.index] = value;
    }

    /**
     * Get value of a variable
     *
     * @param vi Variable info
     *
     * @return Value of variable
     */
    Object get(VariableInfo vi)
    {
        // No private check; vi must come from this scope's layout.
        return values[vi.index];
    }

    /**
     * Get value of a variable
     *
     * @param ctx EvalContext
     * @param vi Variable info
     *
     * @return Value of variable
     */
    Object get(EvalContext ctx, VariableInfo vi)
    {
        // Private access is allowed only when the current object is this exact instance (identity,
        // not equality).
        if(vi._private && ctx.getCurrentObject() != this) {
            throw new InvalidProgramException(vi.name + ": variable is private", ctx);
        }
        return values[vi.index];
    }

    /**
     * Set value of a variable
     *
     * @param ctx EvalContext
     * @param vi Variable info
     * @param value Value to be set
     */
    void set(EvalContext ctx, VariableInfo vi, Object value)
    {
        if(vi._private && ctx.getCurrentObject() != this) {
            throw new InvalidProgramException(vi.name + ": variable is private", ctx);
        }
        // Final is enforced through null: a final variable still holding null, including one
        // assigned null, can be assigned again.
        if(vi._final && values[vi.index] != null) {
            throw new InvalidProgramException(vi.name + ": variable is final", ctx);
        }
        if(!vi.type.isCompatible(value)) {
            throw new InvalidProgramException(vi.name + ": " +
                (value == null?"null":value.getClass().getName()) +
                " can not be assigned to variable of type " +
                vi.type, ctx);
        }
        values[vi.index] = value;
    }

    /**
     * Create a new variable scope.
     *
     * <p>This also evaluates the block inside the new variable scope.</p>
     *
     * @param ctx Evaluation context
     * @param block Code block evaluated inside scope
     *
     * @return Newly created scope
     */
    Variables extend(EvalContext ctx, CodeBlock block)
    {
        // The block is built over this scope's layout, so the new scope keeps the existing
        // variables and adds the block's own.
        CodeBlock extendBlock = new CodeBlock(ctx, block, variables, variableNames);
        // The values are copied before evaluation, so the block sees the current values. The block
        // then runs with newObj as the current object, so it can assign private variables.
        Variables newObj = new Variables(extendBlock.variables, extendBlock.variableNames, this);
        new EvalContext(ctx, extendBlock, newObj).evaluate();
        return newObj;
    }

    /**
     * Dump all variables and values
     */
    void dumpVars()
    {
        for(int i=0; i<variables.length; i++) {
            // Writes to stderr, one name=value line per slot.
            System.err.println(variables[i].name + "=" + values[i]);
        }
    }

    /**
     * Get root scope
     *
     * @return Root scope
     */
    public Variables getRootScope()
    {
        return rootScope;
    }
}
