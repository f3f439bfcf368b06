package uno.xifan.broid.distributed.api;

public interface CentralServiceClient {

    /** Hands out the node id of a namespace, kept to the low {@code bits} bits. */
    long allocateNodeId(String namespace, int bits);

    /** Hands out the next value of a namespace's counter, kept to the low {@code bits} bits. */
    long nextSequence(String namespace, int bits);

    /** Hands out a block of {@code blockSize} values of a namespace's counter, kept to the low {@code bits} bits. */
    SequenceRange allocateSequenceBlock(String namespace, long blockSize, int bits);

    record SequenceRange(long start, long end) {
    }
}
