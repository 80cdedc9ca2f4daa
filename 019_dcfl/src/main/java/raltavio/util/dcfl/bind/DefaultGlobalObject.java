/*
 * Exposes one shared instance of each built-in function and of the math group, so DCFL code can
 * reach them through this global object.
 */
package raltavio.util.dcfl.bind;

/**
 * The default global object.
 * Has references to Built-in functions.
 */
public class DefaultGlobalObject implements DCFLObject {
    public static final DefaultGlobalObject INSTANCE = new DefaultGlobalObject();

    public final ArrayFunctionImpl array = ArrayFunctionImpl.INSTANCE;
    /**
     * The if, for and float functions sit in private fields behind getIf, getFor and getFloat,
     * because those names are Java keywords and cannot be used as field names.
     */
    private final IfFunctionImpl _if = IfFunctionImpl.INSTANCE;
    private final ForFunctionImpl _for = ForFunctionImpl.INSTANCE;
    private final FloatFunctionImpl _float = FloatFunctionImpl.INSTANCE;
    public final IntFunctionImpl integer = IntFunctionImpl.INSTANCE;
    public final MathFunctions math = MathFunctions.INSTANCE;
    public final SeqFunctionImpl seq = SeqFunctionImpl.INSTANCE;
    public final StringFunctionImpl string = StringFunctionImpl.INSTANCE;

    public IfFunctionImpl getIf() {
        return _if;
    }

    public ForFunctionImpl getFor() {
        return _for;
    }

    public FloatFunctionImpl getFloat() {
        return _float;
    }
}
