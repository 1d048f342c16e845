/*
 * Block transform contract: init sets the direction and parameters before processBlock converts a
 * block.
 */
package unnamed;

public interface BlockTransform {

    void init(boolean forEncryption, CipherParams params) throws IllegalArgumentException;

    int getOutputSize();

    int processBlock(byte[] input, int offIn, byte[] output, int offOut) throws TextPayload, IllegalStateException;

    void reset();
}
