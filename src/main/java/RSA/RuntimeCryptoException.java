/*
 * Unchecked base for cryptographic errors, so callers need not declare them.
 */
package RSA;

public class RuntimeCryptoException extends RuntimeException
{
    public RuntimeCryptoException() {}

	public RuntimeCryptoException(String message)
	{
		super(message);
	}
}
