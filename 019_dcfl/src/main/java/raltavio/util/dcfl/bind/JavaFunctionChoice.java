/*
 * Dispatches a DCFL call to a public Java method of the bound object, chosen at call time by name
 * and by the runtime types of the arguments. The first method that fits is invoked and its result
 * returned.
 */
package raltavio.util.dcfl.bind;

import java.lang.reflect.Method;

/**
 * Calls the one of several same-named public methods of an object whose parameters fit the given ones.
 */
public class JavaFunctionChoice implements DCFLFunction {
    private final Object object;
    private final String methodName;

    public JavaFunctionChoice(Object object, String methodName) {
        this.object = object;
        this.methodName = methodName;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) throws Exception {
        // getMethods includes inherited public methods and has no defined order, so when two
        // overloads fit, either may be chosen.
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(methodName) && fits(method.getParameterTypes(), params))
                return method.invoke(object, params);
        }
        throw new NoSuchMethodException(methodName);
    }

    private static boolean fits(Class<?>[] types, Object[] params) {
        if (types.length != params.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            // Only long, double and boolean are mapped to wrappers. Other primitives such as int
            // stay primitive, and isInstance is false for them, so an int parameter never fits.
            if (type == long.class) type = Long.class;
            else if (type == double.class) type = Double.class;
            else if (type == boolean.class) type = Boolean.class;
            if (params[i] == null ? type.isPrimitive() : !type.isInstance(params[i])) return false;
        }
        return true;
    }
}
