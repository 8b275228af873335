/*
 * Holds image bytes that only close can clear; after close, bytes reads null.
 */
package image

import java.io.Closeable

class ImageResource(bytes: ByteArray) : Closeable {
    var bytes: ByteArray? = bytes
        private set

    override fun close() {
        bytes = null
    }
}
