package com.rentania.upspm.core.ibex

/**
 * Collects the tester's memory image as it streams in over the cable, chunk by chunk, until
 * the image's 4100 bytes (IbexDump.EXPECTED_SIZE) have arrived. Bytes past a complete image are not kept.
 */
class IbexTransferReceiver {
    private val buffer = ByteArray(4100)

    /** How many bytes of the image have arrived so far. */
    var received = 0
        private set

    val isComplete: Boolean get() = received == buffer.size

    /** Takes the first [count] bytes of [chunk]. */
    fun feed(chunk: ByteArray, count: Int) {
        val n = minOf(count, buffer.size - received)
        System.arraycopy(chunk, 0, buffer, received, n)
        received += n
    }

    /** The bytes received, a whole image once [isComplete]. */
    fun image(): ByteArray = buffer.copyOf(received)
}
