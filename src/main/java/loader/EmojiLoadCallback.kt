/*
 * Receives either the loaded font bytes or the failure that stopped the load.
 */
package loader

interface EmojiLoadCallback {
    fun onLoaded(font: ByteArray)

    fun onFailure(throwable: Throwable)
}
