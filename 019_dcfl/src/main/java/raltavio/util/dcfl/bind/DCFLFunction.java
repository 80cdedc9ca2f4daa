package raltavio.util.dcfl.bind;

import raltavio.util.dcfl.core.ProgramException;

/**
 * A DCFL function can be any Class that implements this interface.
 */
public interface DCFLFunction {
    /**
     * Invoke the function. Exceptions may be thrown, but consider {@link NestedProgramException} instead.
     *
     * @param context    The caller context of the DCFL code.
     * @param parameters The parameters to use for the interpretation.
     * @return The result of the interpretation.
     * @throws Exception If the invocation fails.
     */
    Object invoke(DCFLContext context, Object[] parameters) throws Exception;

    /**
     * The exception to be thrown if an invalid number of parameters is given.
     */
    class InvalidParameterCountException extends RuntimeException {
    }

    /**
     * This exception may be thrown at a {@link DCFLFunction}.
     */
    class NestedProgramException extends RuntimeException {
        /**
         * Wraps a ProgramException so it can leave code that may throw only unchecked exceptions,
         * such as the iterator hooks in filter, select and distinct.
         */
        public NestedProgramException(ProgramException ex) {
            super(ex);
        }
    }
}
