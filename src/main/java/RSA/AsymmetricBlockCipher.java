/*
 * Contract for a block cipher: it is initialised once for encryption or decryption, then
 * transforms one block per call.
 */
package RSA;

public interface AsymmetricBlockCipher {
    public void init(boolean forEncryption, CipherParameters param);

    public int getInputBlockSize();

    public int getOutputBlockSize();

    public byte[] processBlock(byte[] in, int inOff, int len) throws InvalidCipherTextException;

}
