/*
 * Embedding API for running a script. The caller defines named values, then loads the source from
 * a file (via the class loader as a resource if one is set, otherwise from the filesystem), a
 * stream or a reader. Loading parses the source into a root CodeBlock in which each defined value
 * becomes a final variable. execute creates the root context, assigns the defined values, runs the
 * block and returns its result. The root scope is kept, so getRootScope and invoke work only after
 * execute, giving the call order defineValue, load, execute, then invoke.
 */
package dcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class DCELProgram {

    private final Map<String,Object> initialConstants=new HashMap<>();
    private CodeBlock block;
    private Variables rootScope;
    private File[] searchPath=new File[0];
    private ClassLoader fileLoader;
    private Charset charset=Charset.forName("UTF-8");

    public void defineValue(String name,Object value) {
	// Values can only be defined before load, and defining the same name again replaces the
	// earlier value.
	if(block!=null)
	    throw new IllegalStateException("program already loaded");
	initialConstants.put(name,value);
    }

    public void load(File file) throws IOException {
	InputStream in;
	if(fileLoader!=null) {
	    // With a class loader, the path is used as a resource name with backslashes turned into
	    // slashes, so "lib\x.dcel" becomes "lib/x.dcel".
	    in=fileLoader.getResourceAsStream(file.getPath().replace("\\","/"));
	    if(in==null)
		throw new IOException(file.getPath()+": resource not found");
	} else
	    in=new FileInputStream(file);
	try {
	    load(file.getPath(),in);
	} finally {
	    // The stream is closed even if parsing throws.
	    in.close();
	}
    }

    public void load(String sourceName,InputStream stream) throws IOException {
	Tokenizer toks=new Tokenizer(sourceName,stream,charset,searchPath,fileLoader);
	load(toks);
    }

    public void load(String sourceName,Reader reader) throws IOException {
	Tokenizer toks=new Tokenizer(sourceName,reader,charset,searchPath,fileLoader);
	load(toks);
    }

    private void load(Tokenizer toks) {
	VariableInfo[] initialVars=new VariableInfo[initialConstants.size()];
	int varIndex=0;
	for(String name:initialConstants.keySet()) {
	    Object value=initialConstants.get(name);
	    DCELType type=DCELType.ANY;
	    // The inferred type is the first non-ANY DCELType, in enum order, that accepts the value,
	    // or ANY if none does.
	    for(DCELType testType:DCELType.values()) {
		if(testType!=DCELType.ANY&&testType.isCompatible(value)) {
		    type=testType;
		    break;
		}
	    }
	    initialVars[varIndex]=new VariableInfo(name,true,varIndex,type,false,0,false);
	    varIndex++;
	}
	block=new CodeBlock(null,toks,false,false,false,initialVars);
    }

    public Object execute() {
	// Each call builds a fresh context and root scope and assigns the defined values again.
	EvalContext ctx=new EvalContext(block);
	rootScope=ctx.variables;
	for(Map.Entry<String,Object> initVar:initialConstants.entrySet())
	    rootScope.set(initVar.getKey(),initVar.getValue());
	ctx.evaluate();
	return ctx.getCurrentReturn();
    }

    public Variables getRootScope() {
	if(rootScope==null)
	    throw new IllegalStateException("program not executed");
	return rootScope;
    }

    public Object invoke(Function f,Object... params) {
	if(rootScope==null)
	    throw new IllegalStateException("program not executed");
	return f.evaluate(rootScope,params);
    }

    public void unload() {
	if(block!=null) {
	    // Once block is null, defineValue and load are allowed again.
	    block.clear();
	    block=null;
	}
    }

    public File[] getSearchPath() {
	return searchPath;
    }

    public void setSearchPath(File[] searchPath) {
	// A null search path is stored as an empty array.
	if(searchPath==null)
	    this.searchPath=new File[0];
	else
	    this.searchPath=searchPath;
    }

    public Charset getCharset() {
	return charset;
    }

    public void setCharset(Charset charset) {
	this.charset=charset;
    }

    public ClassLoader getFileLoader() {
	return fileLoader;
    }

    public void setFileLoader(ClassLoader fileLoader) {
	this.fileLoader=fileLoader;
    }

}
