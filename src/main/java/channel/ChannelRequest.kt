/*
 * Encodes the message, sends it on the named channel and decodes any reply, passing null on when
 * no bytes come back.
 */
package channel

import messaging.BinaryMessenger
import webview.InstanceCodec

/** One call on the channel [name]: the message goes out encoded and the reply comes back decoded. */
class ChannelRequest(
    val messenger: BinaryMessenger,
    val name: String,
    val codec: InstanceCodec,
    val taskQueue: Any?
) {
    fun send(message: List<Any?>, reply: (List<Any?>?) -> Unit) {
        messenger.send(name, codec.encode(message)) { bytes -> reply(bytes?.let(codec::decode)) }
    }
}
