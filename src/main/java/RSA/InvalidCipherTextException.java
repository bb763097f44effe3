package RSA;

/**
 * this exception is thrown whenever we find something we don't expect in a pkcs 1 encoded block.
 */
public class InvalidCipherTextException extends CryptoException
{
    public InvalidCipherTextException() {}

    public InvalidCipherTextException(String msg)
    {
        super(msg);
    }
}
