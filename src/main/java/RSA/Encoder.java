/*
 * Contract for encoders that write encoded or decoded bytes from an array or string to a stream
 * and return an int.
 */
package RSA;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
	public int encode(byte[] in, int inOff, int length, OutputStream out)
	throws IOException;


	public int decode(byte[] in, int inOff, int length, OutputStream out)
			throws IOException;


	public int decode(String in, OutputStream out)
			throws IOException;

}
