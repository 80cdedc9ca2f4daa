package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.Expression;
import raltavio.util.dcfl.core.ProgramException;

/**
 * This interface represents the context of a DCFL Function call.
 */
public interface DCFLContext {
    /**
     * The global object to use during a Function call.
     */
    Object getGlobalObject();

    /**
     * The "this" object to use during a Function call.
     */
    Object getThisObject();

    /**
     * Evaluate an {@link Expression}.
     * Not in a method call.
     */
    Object evaluate(Expression e) throws ProgramException;

    /**
     * Evaluate an {@link Expression}.
     * Acts like a method call and uses the given "this" object.
     */
    Object evaluate(Expression e, Object thisObject) throws ProgramException;
}
