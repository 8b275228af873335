/*
 * Encodes call arguments as bytes, sending each non-string object as an identifier taken from
 * InstanceManager. Replies are turned into Result values: ResultCallback maps a reply to success
 * or a ChannelError, and ChannelResult passes any failure to ErrorLogger. The manager is shared
 * state, and one object keeps one identifier for as long as the manager lives.
 */
package webview

import errors.ErrorLogger
import messaging.BinaryMessenger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.IdentityHashMap

/** Keeps the instances that the other side knows, each under its identifier. */
class InstanceManager {
    /**
     * Keys compare by reference, so equal but distinct objects get separate identifiers.
     */
    private val identifiers = IdentityHashMap<Any, Long>()

    @Synchronized
    fun add(instance: Any): Long = identifiers.getOrPut(instance) { identifiers.size.toLong() }

    @Synchronized
    fun containsInstance(instance: Any?): Boolean = identifiers.containsKey(instance)
}

/** Writes messages as bytes, each instance as its identifier, and reads replies back. */
class InstanceCodec(val manager: InstanceManager) {
    fun encode(message: List<Any?>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(message.size)
            for (value in message) {
                when (value) {
                    null -> out.writeByte(0)
                    is String -> out.run { writeByte(1); writeUTF(value) }
                    else -> out.run { writeByte(2); writeLong(manager.add(value)) }
                }
            }
        }
        return bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): List<Any?> {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        // Any tag other than 0 or 1 reads a long, so identifiers come back as Long values, never
        // as the instances.
        return List(input.readInt()) {
            when (input.readByte().toInt()) {
                0 -> null
                1 -> input.readUTF()
                else -> input.readLong()
            }
        }
    }
}

class ProxyRegistry(val messenger: BinaryMessenger, val manager: InstanceManager) {
    fun codec() = InstanceCodec(manager)
}

class ClientApi(val registry: ProxyRegistry)

class WebViewHolder(val client: ClientApi)

/** An error that the other side answered, or the failure to reach it. */
class ChannelError(val code: String, override val message: String?, val details: Any?) : Exception(message)

/** Turns the reply of call 12 (onReceivedClientCertRequest) or 13 (requestLoading) into a result for [cb]. */
class ResultCallback(val cb: (Result<Unit>) -> Unit, val kind: Int) : (List<Any?>?) -> Unit {
    override fun invoke(reply: List<Any?>?) {
        val method = if (kind == 12) "onReceivedClientCertRequest" else "requestLoading"
        val channel = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.$method"
        cb(
            when {
                // No reply means the channel could not be reached. details is empty, so the logged
                // line ends in a space.
                reply == null -> Result.failure(
                    ChannelError("channel-error", "Unable to establish connection on channel: '$channel'.", "")
                )
                // A reply of more than one element is an error made of code, message and details;
                // an empty or single-element reply counts as success.
                reply.size > 1 -> Result.failure(ChannelError(reply[0] as String, reply[1] as String?, reply[2]))
                else -> Result.success(Unit)
            }
        )
    }
}

/** The result of a call that nobody waits for: a failure is reported, success ends here. */
class ChannelResult(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        (result.exceptionOrNull() as ChannelError?)?.let { ErrorLogger.report(it.code, it.message, it.details) }
    }
}
