/*
 * Messages travel as raw bytes; ChannelRequest adds the encoding on top.
 */
package messaging

/** Sends messages to the engine's Dart side; [reply] gets the answer, or null when none came. */
interface BinaryMessenger {
    fun send(channel: String, message: ByteArray, reply: (ByteArray?) -> Unit)
}
