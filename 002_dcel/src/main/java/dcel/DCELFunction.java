/*
 * A function defined in the script. It holds the body block, the parameter descriptors, the return
 * type and an optional bound object. Evaluation checks the argument count, creates a child
 * EvalContext, assigns each argument to its parameter variable by position, runs the body, and
 * checks the returned value against the declared type.
 */
package dcel;

class DCELFunction extends Function {

    private final Variables object;
    private final VariableInfo[] params;
    private final CodeBlock block;
    private final DCELType returnType;

    DCELFunction(CodeBlock block,DCELType returnType,VariableInfo[] params) {
	this.block=block;
	this.params=params;
	this.object=null;
	this.returnType=returnType;
    }

    DCELFunction(EvalContext ctx,Variables object,DCELFunction host) {
	this.object=object;
	this.params=host.params;
	// Builds a new body reparented against the object's variables.
	block=host.block.reparent(ctx,object);
	this.returnType=host.returnType;
    }

    DCELFunction(DCELFunction other,Variables object) {
	this.object=object;
	this.params=other.params;
	// The copy shares the same body block and only rebinds the object.
	this.block=other.block;
	this.returnType=other.returnType;
    }

    public DCELType getReturnType() {
	return returnType;
    }

    protected Object evaluate(EvalContext ctx,Object... params) {
	if(this.params.length!=params.length) 
	    throw new InvalidProgramException("wrong number of parameters",ctx);
	EvalContext funcCtx=new EvalContext(ctx,this);
	// Arguments are assigned by position, so params[i] fills the i-th declared parameter.
	for(int i=0;i<this.params.length;i++)
	    funcCtx.variables.set(ctx,this.params[i],params[i]);
	funcCtx.evaluate();
	Object rv=funcCtx.getCurrentReturn();
	// The type check runs even when the body returns nothing, so an empty return has to be
	// compatible with the declared type.
	if(!returnType.isCompatible(rv)) 
	    throw new InvalidProgramException("incompatible return type from function",ctx);
	return rv;
    }

    @Override
    public Variables getObject() {
	return object;
    }

    @Override
    protected DCELFunction copy(Variables forObject) {
	return new DCELFunction(this,forObject);
    }

    CodeBlock getBlock() {
	return block;
    }
}
