/*
 * A parsed block of script statements together with its variable table. The parsing constructor
 * reads an optional braced list of names, then statements until ";" or end of input. Each variable
 * gets a dense index into variables, an entry in variableNames, and a position in variableDeclPos
 * that records from which statement it is live. Lookups walk the parent chain and report how many
 * scopes up a name was found. The copying constructors rebind a block to an object or another
 * context, keeping only variables that are local or not already visible there, and reparent every
 * statement. evaluate runs the statements in order until the context signals an exit.
 */
package dcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class CodeBlock extends VarLookupContext {

    private final String source;
    private final CodeBlock parent;
    /**
     * Indexed by VariableInfo.index, and copies can hold null slots for variables they dropped.
     */
    VariableInfo[] variables;
    /**
     * Entry i is the first statement index at which variable i is live. addVar stores declPos+1,
     * so a variable added by statement 3 is live from statement 4, and the -1 used for braced
     * declarations gives 0, meaning live from the start.
     */
    private int[] variableDeclPos;
    final Map<String,VariableInfo> variableNames;
    private final ArrayList<Statement> stmts;
    /**
     * True for function bodies, and inherited by nested non-function blocks.
     */
    private final boolean function;

    /**
     * Copy bound to an object. The copy has no parent, and a non-local variable is left out of its
     * table when toObject already has a variable of that name.
     */
    private CodeBlock(CodeBlock copy,EvalContext ctx,Variables toObject) {
	this.stmts=new ArrayList<>();
	this.source=copy.source;
	this.parent=null;
	this.function=copy.function;
	this.variableNames=new HashMap<>();
	this.variables=new VariableInfo[copy.variables.length];
	variableDeclPos=new int[copy.variables.length];
	for(VariableInfo vi:copy.variables) {
	    if(vi.local||toObject.getVar(vi.name)==null) {
		variables[vi.index]=vi;
		variableNames.put(vi.name,vi);
		variableDeclPos[vi.index]=copy.variableDeclPos[vi.index];
	    }
	}
	ReparentContext rctx=new ReparentContext(ctx,toObject,this);
	for(Statement stmt:copy.stmts)
	    stmts.add(stmt.reparent(rctx));
    }

    /**
     * Like the object copy, but the parent is the lookup context's block, and a variable is
     * dropped when that context can already resolve its name.
     */
    private CodeBlock(CodeBlock copy,VarLookupContext rctx) {
	this.stmts=new ArrayList<>();
	this.source=copy.source;
	this.parent=rctx.getBlock();
	this.function=copy.function;
	this.variableNames=new HashMap<>();
	this.variables=new VariableInfo[copy.variables.length];
	variableDeclPos=new int[copy.variables.length];
	for(VariableInfo vi:copy.variables) {
	    if(vi.local||rctx.lookupVariable(vi.name)==null) {
		variables[vi.index]=vi;
		variableNames.put(vi.name,vi);
		variableDeclPos[vi.index]=copy.variableDeclPos[vi.index];
	    }
	}
	ReparentContext rctx2=new ReparentContext(rctx,this);
	for(Statement stmt:copy.stmts)
	    stmts.add(stmt.reparent(rctx2));
    }

    //object definitions
    CodeBlock(EvalContext ctx,CodeBlock block,VariableInfo[] variables,Map<String,VariableInfo> variableNames) {
	// Starts from an existing object's variables and merges in block's variables. A name already
	// present must keep the same private and final flags, and unless declared ANY, the same type.
	// New names are appended with fresh indices and marked local. For example, with 2 existing
	// variables, a new name y gets index 2.
	this.stmts=new ArrayList<>();
	this.source=block.getSource();
	this.parent=block.parent;
	this.variables=Arrays.copyOf(variables,variables.length);
	this.variableNames=new HashMap<>();
	this.variableNames.putAll(variableNames);
	this.variableDeclPos=new int[variables.length];
	this.function=false;
	for(VariableInfo var:block.variables) {
	    VariableInfo existingVar=variableNames.get(var.name);
	    if(existingVar!=null) {
		if(var._private!=existingVar._private||var._final!=existingVar._final||     //previous variable is compatible if...
			var.type!=DCELType.ANY&&var.type!=existingVar.type)                //...final, private, and type attributes are the same...
		    throw new InvalidProgramException(var.name+": can not change attributes of object variable",ctx); 
	    } else {
		VariableInfo newVar=new VariableInfo(var.name,var._final,this.variables.length,var.type,var._private,var.line,true);
		this.variables=Arrays.copyOf(this.variables,this.variables.length+1);
		this.variables[newVar.index]=newVar;
		this.variableNames.put(newVar.name,newVar);
		this.variableDeclPos=Arrays.copyOf(this.variableDeclPos,this.variableDeclPos.length+1);
		// The declaration position is read with the block's own index var.index, not the newly
		// assigned one.
		this.variableDeclPos[newVar.index]=block.variableDeclPos[var.index];
	    }
	}
	ReparentContext rctx=new ReparentContext(ctx,this);
	for(Statement stmt:block.stmts)
	    stmts.add(stmt.reparent(rctx));
    }

    CodeBlock(CodeBlock parent,Tokenizer toks,boolean objectInit,boolean expectTerm,boolean function,VariableInfo... vars) {
	this.stmts=new ArrayList<>();
	// Function bodies attach to the root block rather than the enclosing one, so names in
	// enclosing non-root blocks are not visible from the function.
	if(function) {
	    this.parent=parent.getRootBlock();
	    this.function=true;
	} else {
	    if(parent==null) {
		this.parent=null;
		this.function=false;
	    } else {
		this.parent=parent;
		this.function=parent.function;
	    }
	}
	// The array passed in is used directly until addVar replaces it with a grown copy.
	variables=vars;
	variableNames=new HashMap<>();
	variableDeclPos=new int[vars.length];
	for(VariableInfo var:vars)
	    variableNames.put(var.name,var);
	this.source=toks.getSource();
	String tok=toks.next();
	// "{ a b }" declares a and b up front, as local unless this is the root block, and live from
	// statement 0.
	if("{".equals(tok)) {
	    tok=toks.next();
	    while(true) {
		if(tok==null)
		    throw new ProgramParseException("unexpected end, expected }",toks);
		if("}".equals(tok)) {
		    tok=toks.next();
		    break;
		}
		if(!Names.isValidName(tok,true))
		    throw new ProgramParseException("invalid variable name",toks,tok);
		addVar(new VariableInfo(tok,false,variables.length,DCELType.ANY,false,toks.line(),!isRoot()),-1);
		tok=toks.next();
	    }
	}
	// With expectTerm the block must be closed by ";", which is consumed, and end of input is an
	// error. Without it, end of input ends the block and ";" is an error.
	while(true) {
	    if(tok==null) {
		if(expectTerm)
		    throw new ProgramParseException("unexpected end, expected ;",toks);
		break;
	    }
	    if(tok.equals(";")) {
		if(expectTerm)
		    break;
		else
		    throw new ProgramParseException("unexpected ;",toks);
	    }
	    // The token is pushed back so Statement parses from its first token, and the statement's
	    // index is its position in stmts.
	    toks.rewind();
	    stmts.add(new Statement(this,toks,objectInit,stmts.size()));
	    tok=toks.next();
	}
    }

    @Override
    VariableInfo.ParseLocation lookupVariable(String name,int scopeIndex) {
	// The scope index drops by one per parent step, so a name found in the grandparent of the
	// starting block yields -2.
	VariableInfo vi=variableNames.get(name);
	if(vi!=null)
	    return new VariableInfo.ParseLocation(scopeIndex,vi);
	if(parent!=null)
	    return parent.lookupVariable(name,scopeIndex-1);
	else
	    return null;
    }

    @Override
    VariableInfo.ParseLocation lookupVariable(String name) {
	return lookupVariable(name,0);
    }

    VariableInfo getVariable(int index) {
	return variables[index];
    }

    public int getVariableCount() {
	return variables.length;
    }

    /**
     * Turns a negative scope offset back into a block by walking parents, and offset 0 returns
     * this block.
     */
    private CodeBlock getScope(int scopeIndex) {
	CodeBlock cb=this;
	while(scopeIndex<0) {
	    scopeIndex++;
	    cb=cb.parent;
	}
	return cb;
    }

    private void addVar(VariableInfo vi,int declPos) {
	// The new index must equal the current length, which keeps indices dense and equal to array
	// positions.
	if(vi.index!=variables.length)
	    throw new IllegalArgumentException();
	variables=Arrays.copyOf(variables,variables.length+1);
	variables[vi.index]=vi;
	variableNames.put(vi.name,vi);
	variableDeclPos=Arrays.copyOf(variableDeclPos,variableDeclPos.length+1);
	variableDeclPos[vi.index]=declPos+1;
    }

    void addVariable(VariableInfo from,String source,int statementIndex) {
	VariableInfo vi=variableNames.get(from.name);
	if(vi==null) {
	    // A new variable is local only if from is local and this is not the root block.
	    vi=new VariableInfo(from.name,from._final,variables.length,from.type,from._private,from.line,from.local&!isRoot());
	    addVar(vi,statementIndex);
	} else {
	    if(from._final)
		throw new ProgramParseException("can not change variable to final; original definition at "+this.source+":"+vi.line,source,from.line,vi.name);
	    else if(vi._final)
		throw new ProgramParseException("can not redefine final variable; original definition at "+this.source+":"+vi.line,source,from.line,vi.name);
	    else if(from._private&&!vi._private)
		throw new ProgramParseException("can not change variable to private; original definition at "+this.source+":"+vi.line,source,from.line,vi.name);
	    else if(from.type!=DCELType.ANY&&vi.type!=from.type)
		throw new ProgramParseException("can not change type of variable; original definition at "+this.source+":"+vi.line,source,from.line,vi.name);
	}
    }

    VariableInfo.ParseLocation addVariable(String name,DCELType type,boolean private_,boolean local,boolean final_,int line,String source,int statementIndex) {
	VariableInfo vi=variableNames.get(name);
	VariableInfo.ParseLocation loc;
	boolean fromParent;
	// A non-local name not declared here is searched for in the ancestors starting at offset -1.
	// If it is found there, that definition is reused and loc points to its scope.
	if(vi==null&&!local&&parent!=null) {
	    loc=parent.lookupVariable(name,-1);
	    if(loc!=null) {
		vi=loc.vi;
		fromParent=true;
	    } else {
		fromParent=false;
	    }
	} else {
	    fromParent=false;
	    loc=new VariableInfo.ParseLocation(0,vi);
	}
	if(vi==null) {
	    vi=new VariableInfo(name,final_,variables.length,type,private_,line,local);
	    loc=new VariableInfo.ParseLocation(0,vi);
	    addVar(vi,statementIndex);
	} else { 
	    // The checks run in this order, so the first one that fails decides the message. For
	    // example, an existing string variable redeclared as an integer fails the type check,
	    // while a redeclaration as ANY passes.
	    if(final_)
		throw new ProgramParseException("can not change variable to final; original definition at "+getScope(loc.scopeIndex).getSource()+":"+vi.line,source,line,name);
	    else if(vi._final)
		throw new ProgramParseException("can not redefine final variable; original definition at "+getScope(loc.scopeIndex).getSource()+":"+vi.line,source,line,name);
	    else if(private_&&!fromParent)
		throw new ProgramParseException("can not set variable from different scope as private; original definition at "+getScope(loc.scopeIndex).getSource()+":"+vi.line,source,line,name);
	    else if(private_&&!vi._private)
		throw new ProgramParseException("can not change variable to private; original definition at "+getScope(loc.scopeIndex).getSource()+":"+vi.line,source,line,name);
	    else if(type!=DCELType.ANY&&vi.type!=type)
		throw new ProgramParseException("can not change type of variable; original definition at "+getScope(loc.scopeIndex).getSource()+":"+vi.line,source,line,name);
	}
	// Returns where the name resolves: offset 0 for a variable in this block, or a negative offset
	// for one reused from an ancestor.
	return loc;
    }

    public String getSource() {
	return source;
    }

    void evaluate(EvalContext ctx) {
	for(Statement stmt:stmts) {
	    // curStmt is only reset after a normal finish, so it still names the statement that was
	    // running if a statement throws.
	    ctx.curStmt=stmt;
	    stmt.evaluate(ctx);
	    if(ctx.getExit())
		break;
	}
	ctx.curStmt=null;
    }

    boolean isFunction() {
	return function;
    }

    boolean isRoot() {
	return parent==null;
    }

    private CodeBlock getRootBlock() {
	CodeBlock root=this;
	while(root.parent!=null)
	    root=root.parent;
	return root;
    }

    CodeBlock reparent(EvalContext ctx,Variables toObject) {
	return new CodeBlock(this,ctx,toObject);
    }

    CodeBlock reparent(VarLookupContext ctx) {
	return new CodeBlock(this,ctx);
    }

    void clear() {
	// Only the statements are dropped; the variable tables stay.
	stmts.clear();
    }

    boolean isVariableLive(Statement stmt,VariableInfo vi) {
	// A variable added by statement 3 is stored as 4, so it is live for statements with index 4 or
	// more.
	return variableDeclPos[vi.index]<=stmt.getIndex();
    }

    @Override
    CodeBlock getBlock() {
	return this;
    }

}
