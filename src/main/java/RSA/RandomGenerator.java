package RSA;

/**
 * interface for pseudo random number generators.
 */
public interface RandomGenerator {
    /**
     * add more seed material to the generator.
     *
     * @param seed a byte array to be mixed into the generator's state.
     */
    public void addSeedMaterial(byte[] seed);

    /**
     * add more seed material to the generator.
     *
     * @param seed a long value to be mixed into the generator's state.
     */
    public void addSeedMaterial(long seed);

    /**
     * fill bytes[] with random values.
     *
     * @param bytes array to be filled.
     */
    public void nextBytes(byte[] bytes);

    /**
     * fill bytes[] with random values.
     *
     * @param bytes buffer to fill.
     * @param start offset to start filling at.
     * @param len length of segment to fill.
     */
    public void nextBytes(byte[] bytes, int start, int len);
}
