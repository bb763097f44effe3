/*
 * Checked base exception for cryptographic failures, with or without a message.
 */
package RSA;

public class CryptoException extends Exception
{
    public CryptoException() {}

	public CryptoException(String msg) {
		super(msg);
	}
}
