/*
 * Writes script values to a Java OutputStream as bytes. The bytes come either from a String, whose
 * characters must be at most 0xff, or from an Object array of Integers between 0 and 255. write
 * returns the number of bytes written.
 */
package dcel;

import java.io.IOException;
import java.io.OutputStream;

public class DCELOutputStream {

    private final OutputStream out;

    public DCELOutputStream(OutputStream out) {
	this.out=out;
    }

    public int write(Object buf,int sz,int n) throws IOException {
	// With sz=4 and n=2 this takes the first 8 elements of buf, so the buffer must hold at least
	// sz*n elements.
	int nbytes=sz*n;
	byte[] bytes=new byte[nbytes];
	if(buf instanceof String) {
	    char[] c=((String)buf).toCharArray();
	    for(int i=0;i<bytes.length;i++) {
		if(c[i]>0xff)
		    throw new IllegalArgumentException("buffer incompatible");
		bytes[i]=(byte)c[i];
	    }
	} else {
	    Object[] ar=(Object[])buf;
	    for(int i=0;i<bytes.length;i++) {
		if(!(ar[i] instanceof Integer))
		    throw new IllegalArgumentException("buffer incompatible");
		int v=(Integer)ar[i];
		if(v<0||v>0xff)
		    throw new IllegalArgumentException("buffer incompatible");
		bytes[i]=(byte)v;
	    }
	}
	// Nothing is written if any element is rejected, because every element is checked before this
	// write.
	out.write(bytes);
	return bytes.length;
    }

}
