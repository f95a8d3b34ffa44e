package eu.mc.sync.rest.service;

/**
 * What became of one send attempt of a batch.
 */
public enum SendOutcome {
    /** The backend took the batch. */
    DELIVERED,
    /** Worth another try with the same batch id. */
    RETRY_LATER,
    /** Not worth another try; the batch is dropped. */
    DISCARD
}
