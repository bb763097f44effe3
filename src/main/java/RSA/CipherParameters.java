/*
 * Empty marker type for key and parameter objects passed to init().
 */
package RSA;

public interface CipherParameters {
}
