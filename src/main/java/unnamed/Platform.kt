package unnamed

import java.nio.ByteBuffer
import org.json.JSONObject

/** The host engine's binary messenger; handed in by the caller. */
interface MessengerHost {
    fun setMessageHandler(name: String, handler: ((ByteBuffer, (ByteBuffer?) -> Unit) -> Unit)?)

    fun send(name: String, message: ByteBuffer, reply: ((ByteBuffer?) -> Unit)?)
}

class MethodCall(@JvmField val method: String, @JvmField val args: Any?)

/** Answers the method calls of a channel; the caller's handler for kind 13 sits in holder. */
fun interface CallHandler {
    fun onMethodCall(call: MethodCall): Any?
}

/** Method calls and replies as JSON: {"method", "args"} for a call, {"result"} for a reply. */
class ChannelCodec private constructor() {
    fun encodeMethodCall(call: MethodCall): ByteBuffer =
        encode(JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.args)))

    fun decodeMethodCall(message: ByteBuffer): MethodCall {
        val json = decode(message)
        return MethodCall(json.getString("method"), json.opt("args"))
    }

    fun encodeReply(result: Any?): ByteBuffer = encode(JSONObject().put("result", JSONObject.wrap(result)))

    fun decodeReply(reply: ByteBuffer): Any? = decode(reply).opt("result")

    private fun encode(json: JSONObject): ByteBuffer = ByteBuffer.wrap(json.toString().toByteArray(Charsets.UTF_8))

    private fun decode(message: ByteBuffer): JSONObject {
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return JSONObject(String(bytes, Charsets.UTF_8))
    }

    companion object {
        @JvmField
        val INSTANCE = ChannelCodec()
    }
}

/** A named method channel on the messenger; an empty reply means the method is not implemented. */
class PlatformChannel(private val messenger: MessengerHost, private val name: String, private val codec: ChannelCodec, private val flags: Int) {
    fun setCallHandler(handler: CallHandler) {
        messenger.setMessageHandler(name) { message, reply ->
            val answer = handler.onMethodCall(codec.decodeMethodCall(message))
            reply(if (answer === NOT_IMPLEMENTED) null else codec.encodeReply(answer))
        }
    }

    companion object {
        @JvmField
        val NOT_IMPLEMENTED = Any()
    }
}

/** Passes each call to the handler kept in the state's holder. */
class PlatformViewHandler(private val state: CameraZoomState, private val flags: Int) : CallHandler {
    override fun onMethodCall(call: MethodCall): Any? {
        val handler = state.holder as CallHandler? ?: return PlatformChannel.NOT_IMPLEMENTED
        return handler.onMethodCall(call)
    }
}
