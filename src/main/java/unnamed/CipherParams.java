package unnamed;

/**
 * Marks the parameters handed to BlockTransform.init: a key (BytePayload) or an IV wrapping the
 * next parameters (ByteChunk).
 */
public interface CipherParams {
}
