/*
 * Unchecked exception that carries only a message text.
 */
package dcel;

@SuppressWarnings("serial")
public class DCELException extends RuntimeException{

    public DCELException(String msg){
	super(msg);
    }

}
