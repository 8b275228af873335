// Stand-in for the Flutter engine and its Dart side, a host program that is not rebuilt: each message
// goes to the handler set for its channel name, and the handler's answer comes back as the reply.
package engine

import messaging.BinaryMessenger

class EngineMessenger : BinaryMessenger {
    val handlers = HashMap<String, (ByteArray) -> ByteArray?>()

    override fun send(channel: String, message: ByteArray, reply: (ByteArray?) -> Unit) {
        reply(handlers[channel]?.invoke(message))
    }
}
