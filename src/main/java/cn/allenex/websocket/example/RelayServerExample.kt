package cn.allenex.websocket.example

import cn.allenex.log.api.ILogPrinter
import cn.allenex.websocket.WebSocketError
import cn.allenex.websocket.WebsocketLog
import cn.allenex.websocket.server.AllenexWebSocketServer
import cn.allenex.websocket.server.BaseWebSocketMsg
import cn.allenex.websocket.server.api.IWebSocketServerCallback
import java.nio.ByteBuffer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake

/**
 * An example caller: a relay server whose clients connect at ws://HOST:PORT/ID and send
 * FROM|TO|BODY, as text or as UTF-8 bytes; TO `*` sends BODY to everyone.
 * Arguments: PORT (8887 when left out) and HOST (all interfaces when left out).
 */
object RelayServerExample {

    /**
     * Both ids and the body may be null; a handshake gives only a sender, with no receiver or
     * body.
     */
    class RelayMsg(private val from: String?, private val to: String?, private val body: String?) :
        BaseWebSocketMsg<String, String>() {
        override fun getSendMsgId() = from
        override fun getReceiveMsgId() = to
        override fun isAllCanReceive() = to == "*"
        override fun getRealSendMsgString() = body
        /**
         * A new buffer is wrapped on each call, so each send starts at position zero.
         */
        override fun getRealSendMsgByteBuffer(): ByteBuffer? = body?.let { ByteBuffer.wrap(it.toByteArray(Charsets.UTF_8)) }
        override fun toString() = "$from|$to|$body"
    }

    /**
     * The handshake's path, without its leading slash, is the sender id; a text or binary message is FROM|TO|BODY.
     */
    fun decode(handshake: ClientHandshake?, text: String?, bytes: ByteBuffer?): RelayMsg? {
        if (handshake != null) return RelayMsg(handshake.resourceDescriptor.removePrefix("/"), null, null)
        // limit = 3 keeps later bars inside BODY: a|b|c|d gives a, b and c|d. Decoding the bytes
        // reads the buffer to its end.
        val parts = (text ?: bytes?.let { Charsets.UTF_8.decode(it).toString() } ?: return null).split("|", limit = 3)
        // Missing fields become null: alice|bob has a null body, which the server reports as an
        // error.
        return RelayMsg(parts[0], parts.getOrNull(1), parts.getOrNull(2))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        WebsocketLog.setBasePrinter(object : ILogPrinter {
            override fun d(tag: String, msg: String) = println("$tag: $msg")
        })
        // The first argument is the port and the second the host; a port that is not a number
        // throws NumberFormatException.
        AllenexWebSocketServer(args.getOrNull(1), args.getOrNull(0)?.toInt() ?: 8887, ::decode,
            object : IWebSocketServerCallback<RelayMsg> {
                override fun onStart() = println("onStart")
                override fun onOpen(conn: WebSocket, handshake: RelayMsg?) = println("onOpen ${handshake?.getSendMsgId()}")
                override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) =
                    println("onClose $code $reason")
                override fun onMessage(conn: WebSocket?, message: RelayMsg?) = println("onMessage $message")
                override fun onMessageError(conn: WebSocket?, message: RelayMsg?, errorMsg: WebSocketError) =
                    println("onMessageError ${errorMsg.errorMsg}")
                override fun onError(conn: WebSocket?, ex: Exception) = println("onError $ex")
            }).start()
    }
}
