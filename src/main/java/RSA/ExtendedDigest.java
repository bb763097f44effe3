package RSA;

/**
 * interface for expanded messages digests that handle buffering in the
 * superclass.
 */
public interface ExtendedDigest
    extends Digest
{
    /**
     * the byte length of the buffer inside the specific digest.
     *
     * @return the number of bytes the digest uses to buffer input before
     *         processing.
     */
    public int getByteLength();
}
