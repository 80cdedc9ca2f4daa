/*
 * Runs a DCEL script from the command line. main builds a DCELProgram and predefines names for it:
 * the interpreter tag, an empty String, the standard streams, the argument count, and the
 * arguments converted to script strings. It also predefines native functions for exiting and for
 * loading or running another script. It then loads and executes the file named by the first
 * argument. An Integer result becomes the process exit status, and a failure while executing
 * prints diagnostics and exits with status 1.
 */
package dcel;

import java.io.File;
import java.io.IOException;

public class CLI {

    private static final class LoadCode implements NativeCode {
	public Object run(EvalContext ctx,Object... params) {
	    DCELProgram prog=new DCELProgram();
	    // Parameters after the path come as name/value pairs. For [path, "x", 1, "y", 2] this
	    // defines x=1 and y=2, and a trailing name with no value is skipped because the loop stops
	    // at length-1.
	    for(int i=1;i<params.length-1;i+=2) {
		String varName=DCELString.toJavaString(params[i],ctx);
		prog.defineValue(varName,params[i+1]);
	    }
	    try {
		// The definitions have to come before load, since defineValue throws once a block is
		// loaded.
		prog.load(new File(DCELString.toJavaString(params[0],ctx)));
	    } catch(IOException ex) {
		throw new RuntimeException(ex);
	    }
	    // Hands back the parsed program without running it, unlike ExecCode, which returns the
	    // result of execute.
	    return prog;
	}
    }

    private static final class ExecCode implements NativeCode {
	public Object run(EvalContext ctx,Object... params) {
	    DCELProgram prog=new DCELProgram();
	    for(int i=1;i<params.length-1;i+=2) {
		String varName=DCELString.toJavaString(params[i],ctx);
		prog.defineValue(varName,params[i+1]);
	    }
	    try {
		prog.load(new File(DCELString.toJavaString(params[0],ctx)));
	    } catch(IOException ex) {
		throw new RuntimeException(ex);
	    }
	    return prog.execute();
	}
    }

    private static final class ExitCode implements NativeCode {
	public Object run(EvalContext ctx,Object... params) {
	    // The cast throws ClassCastException unless the first argument is an Integer, and the
	    // return below is only reached if exit does not end the process.
	    System.exit((Integer)params[0]);
	    return null;
	}
    }

    public static void main(String[] args) throws Exception {
	if(args.length<1) {
	    System.err.println("Usage: DCEL <script> <args> ...");
	    System.exit(1);
	}
	DCELProgram prog=new DCELProgram();
	prog.defineValue("Interpreter",DCELString.makeString("java"));
	prog.defineValue("String",DCELString.makeString(""));
	// Exit is registered with one argument, while Exec and Load take a path followed by any number
	// of name/value pairs.
	prog.defineValue("Exit",new NativeFunction(null,new ExitCode(),1,DCELType.INTEGER));
	prog.defineValue("Exec",new NativeFunction(null,new ExecCode(),-1,DCELType.OBJECT));
	prog.defineValue("Load",new NativeFunction(null,new LoadCode(),-1,DCELType.OBJECT));
	prog.defineValue("Stdout",new DCELOutputStream(System.out));
	prog.defineValue("Stderr",new DCELOutputStream(System.err));
	prog.defineValue("Argc",args.length);
	// Argv includes the script path at index 0, so Argc counts it as well.
	Object[] args2=new Object[args.length];
	for(int i=0;i<args.length;i++)
	    args2[i]=DCELString.makeString(args[i]);
	prog.defineValue("Argv",args2);
	// Errors raised while loading or parsing are not caught here and propagate out of main.
	prog.load(new File(args[0]));
	Object rv;
	try {
	    rv=prog.execute();
	} catch(InvalidProgramException ex) {
	    System.err.println(ex.getMessage());
	    // The script-level stack trace is printed before the Java one.
	    System.err.println(ex.getDCELStackTrace());
	    ex.printStackTrace();
	    System.exit(1);
	    return;
	} catch(Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	    return;
	}
	// Any non-Integer result just lets main return.
	if(rv instanceof Integer)
	    System.exit((Integer)rv);
    }

}
