package raltavio.util.dcfl.bind;

@ParameterCount(1)
public class IntFunctionImpl implements DCFLFunction {
    public static final IntFunctionImpl INSTANCE = new IntFunctionImpl();

    @Override
    public Object invoke(DCFLContext context, Object[] params) {
        if (params.length != 1) throw new InvalidParameterCountException();
        return Long.valueOf(params[0].toString());
    }
}
