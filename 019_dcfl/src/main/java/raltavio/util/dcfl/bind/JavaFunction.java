/*
 * Adapts a reflected Java method to a DCFL function. It invokes the method on the bound object
 * with the call parameters and ignores the context.
 */
package raltavio.util.dcfl.bind;

import java.lang.reflect.Method;

public class JavaFunction implements DCFLFunction {
    private final Object object;
    private final Method method;

    public JavaFunction(Object object, Method method) {
        this.object = object;
        this.method = method;
    }

    @Override
    public Object invoke(DCFLContext context, Object[] params) throws Exception {
        return method.invoke(object, params);
    }
}
