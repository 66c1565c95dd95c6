/*
 * Tests the channel, quirk and edge roles. An in-memory messenger calls the registered handler
 * inline, so a JSON-encoded method call and its reply complete before send returns.
 */
package unnamed

import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelTest {
    private class Messenger : MessengerHost {
        val handlers = HashMap<String, ((ByteBuffer, (ByteBuffer?) -> Unit) -> Unit)?>()

        override fun setMessageHandler(name: String, handler: ((ByteBuffer, (ByteBuffer?) -> Unit) -> Unit)?) {
            handlers[name] = handler
        }

        override fun send(name: String, message: ByteBuffer, reply: ((ByteBuffer?) -> Unit)?) {
            handlers[name]!!(message) { reply?.invoke(it) }
        }
    }

    @Test
    fun methodCallReachesHandler() {
        val messenger = Messenger()
        val state = CameraZoomState(messenger)
        val call = { ChannelCodec.INSTANCE.encodeMethodCall(MethodCall("create", mapOf("id" to 1))) }
        var answer: Any? = "none"

        // While holder has no handler, the reply is expected to be null, which is the channel's
        // answer for a method that is not implemented.
        messenger.send("flutter/platform_views", call()) { answer = it }
        assertNull(answer)

        // args arrives as a JSONObject because the codec wraps the map when encoding.
        state.holder = CallHandler { "${it.method}:${(it.args as JSONObject).getInt("id")}" }
        messenger.send("flutter/platform_views", call()) { answer = ChannelCodec.INSTANCE.decodeReply(it!!) }
        assertEquals("create:1", answer)
    }

    @Test
    fun quirkAndEdgeRoles() {
        val quirk = PreviewGreenTintQuirk()
        QuirkRegistry.quirks = QuirkList(listOf(quirk))
        // Construction is expected to copy the registered quirk into holder and leave source null.
        val quirks = CameraZoomState(16)
        assertNull(quirks.source)
        assertEquals(quirk, quirks.holder)

        val edge = CameraZoomState(object : EdgeSource {})
        // An EdgeSource construction is expected to leave an ItemTracker in holder.
        assertTrue(edge.holder is ItemTracker)
    }
}
