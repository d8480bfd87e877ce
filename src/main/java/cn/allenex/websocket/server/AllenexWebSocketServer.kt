/*
 * A WebSocket relay server built on Java-WebSocket that forwards each incoming text or binary
 * message to the connection registered under the message's receiver id, or to every connection
 * when the message allows all to receive. The caller-supplied castWebSocketMsg turns a handshake,
 * text frame or binary frame into a typed message, and each sender id it carries is claimed for
 * its connection through bindMsgId. Four concurrent maps link remote addresses, connections and
 * sender ids; onOpen and the message handlers fill them and onClose clears them. The optional
 * callback is told of start, open, close, errors, routed messages and routing failures.
 */
package cn.allenex.websocket.server

import cn.allenex.websocket.WebSocketError
import cn.allenex.websocket.WebsocketLog
import cn.allenex.websocket.server.api.IWebSocketServerCallback
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * With a null hostname the server binds the wildcard address on webServerPort. With the default
 * castWebSocketMsg every message is null, so it has no sender or receiver id: a message then finds
 * no receiver and is reported through onMessageError as "receiveId: null has not conn".
 */
class AllenexWebSocketServer<T : BaseWebSocketMsg<*, *>?>(
    private val webServerHostname: String?,
    private val webServerPort: Int,
    private val castWebSocketMsg: (ClientHandshake?, String?, ByteBuffer?) -> T? = { _, _, _ -> null },
    private val webSocketServerCallback: IWebSocketServerCallback<T>? = null
) : WebSocketServer(if (webServerHostname == null) InetSocketAddress(webServerPort) else InetSocketAddress(
    webServerHostname,
    webServerPort
)
) {

    companion object {
        private val TAG = "AllenexWebSocketServer"
    }

    // remote address -> connection
    private val addressConnectMap by lazy {
        // Keys are the string form of the remote socket address. Entries are written only in
        // onOpen, and only after the handshake's sender id binds.
        ConcurrentHashMap<String?, WebSocket?>()
    }
    // connection -> remote address
    private val connectAddressMap by lazy {
        ConcurrentHashMap<WebSocket?, String?>()
    }
    // sender msg id -> connection, used to route messages to their receiver
    private val msgIdConnectMap by lazy {
        // Each id maps to at most one connection. bindMsgId is the only writer, and onClose is the
        // only remover. Both message handlers look receivers up here by receive id.
        ConcurrentHashMap<Any?, WebSocket?>()
    }
    // remote address -> sender msg id
    private val addressMsgIdMap by lazy {
        // Written on open and on each accepted message that carries a sender id, so it holds the
        // latest id seen from that address.
        ConcurrentHashMap<String?, Any?>()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // Collects every handshake header and its value into one log line.
        val iterateHttpFields = handshake.iterateHttpFields()
        val stringBuilder = StringBuilder()
        stringBuilder.append("handshake ")
        while (iterateHttpFields.hasNext()) {
            val next = iterateHttpFields.next()
            stringBuilder.append("Field: " + next + " Value: " + handshake.getFieldValue(next) + " ")
        }
        WebsocketLog.d(
            TAG,
            "onOpen " + conn.remoteSocketAddress + " " + stringBuilder
        )
        val remoteSocketAddress = conn.remoteSocketAddress.toString()
        // Only the handshake is passed; the text and byte arguments are null.
        val websocketMsg: T? = castWebSocketMsg(handshake, null, null)
        // The callback runs before any binding, so the connection is not yet reachable by id while
        // it runs.
        webSocketServerCallback?.onOpen(conn, websocketMsg)
        val sendId = websocketMsg?.getSendMsgId()
        val receiveId = websocketMsg?.getReceiveMsgId()
        WebsocketLog.d(
            TAG,
            "onOpen remoteSocketAddress $remoteSocketAddress sendId $sendId receiveId $receiveId"
        )
        // If the id is held by another open connection, none of the three maps is filled for this
        // connection. It can still claim an id later through a message.
        if (sendId != null && bindMsgId(sendId, conn)) {
            addressConnectMap[remoteSocketAddress] = conn
            connectAddressMap[conn] = remoteSocketAddress
            addressMsgIdMap[remoteSocketAddress] = sendId
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        WebsocketLog.d(
            TAG,
            "onClose connection to " + conn.remoteSocketAddress
        )
        webSocketServerCallback?.onClose(conn, code, reason, remote)
        // The address must be read before the reverse entry is removed below, because it is the
        // only way to find the address-keyed entries.
        val address = connectAddressMap[conn]
        address?.let { addressConnectMap.remove(it) }
        connectAddressMap.remove(conn)
        address?.let { addressMsgIdMap.remove(it) }
        // Every id bound to this connection is dropped, including ids it claimed through later
        // messages, so a connection may release several ids here.
        msgIdConnectMap.values.removeIf { it === conn }
    }

    override fun onMessage(conn: WebSocket?, message: String) {
        WebsocketLog.d(TAG, "接受到 String 消息: $message")
        // Only the text is passed to the parser; the handshake and byte arguments are null.
        val websocketMsg: T? = castWebSocketMsg(null, message, null)
        val remoteSocketAddress = conn?.remoteSocketAddress?.toString()
        val sendMsgId = websocketMsg?.getSendMsgId()
        // A sender id claimed by another open connection rejects the whole message. Nothing is
        // forwarded and addressMsgIdMap is left unchanged.
        if (sendMsgId != null && !bindMsgId(sendMsgId, conn)) {
            webSocketServerCallback?.onMessageError(
                conn, websocketMsg, WebSocketError(
                    0,
                    "sendId: $sendMsgId is bound to another conn"
                )
            )
            return
        }
        sendMsgId?.let { addressMsgIdMap[remoteSocketAddress] = it }
        val receiveMsgId = websocketMsg?.getReceiveMsgId()
        // Broadcast reaches every open connection, including the sender and connections that never
        // bound an id. The callback's onMessage is not called on this path.
        if (websocketMsg != null && websocketMsg.isAllCanReceive()) {
            WebsocketLog.d(TAG, "发送给所有")
            val realSendMsgString = websocketMsg.getRealSendMsgString()
            if (realSendMsgString != null) {
                broadcast(realSendMsgString)
            } else {
                webSocketServerCallback?.onMessageError(
                    conn,
                    websocketMsg,
                    WebSocketError(0, "getRealSendMsgString is null")
                )
            }
        } else {
            WebsocketLog.d(TAG, "发送端的id $sendMsgId 接收端 $receiveMsgId")
            // A null receive id or an unbound id gives null, which leads to the "has not conn"
            // error below.
            val receiveConn = receiveMsgId?.let { msgIdConnectMap[it] }
            if (receiveConn != null) {
                // The callback sees the message before it is sent, and only when a receiver was
                // found.
                webSocketServerCallback?.onMessage(conn, websocketMsg)
                WebsocketLog.d(
                    TAG,
                    "onMessage string from : $sendMsgId to $receiveMsgId"
                )
                val realSendMsgString = websocketMsg?.getRealSendMsgString()
                if (realSendMsgString != null) {
                    receiveConn.send(realSendMsgString)
                } else {
                    webSocketServerCallback?.onMessageError(
                        conn,
                        websocketMsg,
                        WebSocketError(0, "getRealSendMsgString is null")
                    )
                }
            } else {
                webSocketServerCallback?.onMessageError(
                    conn, websocketMsg, WebSocketError(
                        0,
                        "receiveId: $receiveMsgId has not conn"
                    )
                )
            }
        }
    }

    override fun onMessage(conn: WebSocket?, message: ByteBuffer?) {
        // The base implementation runs first; the routing below follows the text handler step by
        // step.
        super.onMessage(conn, message)
        WebsocketLog.d(TAG, "接受到 ByteBuffer message: $message")
        val remoteSocketAddress = conn?.remoteSocketAddress?.toString()
        WebsocketLog.d(TAG, "发送端的address $remoteSocketAddress")
        // Only the bytes are passed to the parser; the handshake and text arguments are null.
        val websocketMsg: T? = castWebSocketMsg(null, null, message)
        val sendMsgId = websocketMsg?.getSendMsgId()
        // The sender-id check is the same as for text: a conflicting id rejects the message before
        // any routing.
        if (sendMsgId != null && !bindMsgId(sendMsgId, conn)) {
            webSocketServerCallback?.onMessageError(
                conn, websocketMsg, WebSocketError(
                    0,
                    "sendId: $sendMsgId is bound to another conn"
                )
            )
            return
        }
        sendMsgId?.let { addressMsgIdMap[remoteSocketAddress] = it }
        val receiveMsgId = websocketMsg?.getReceiveMsgId()
        if (websocketMsg != null && websocketMsg.isAllCanReceive()) {
            WebsocketLog.d(TAG, "发送给所有")
            val realSendMsgByteBuffer = websocketMsg.getRealSendMsgByteBuffer()
            if (realSendMsgByteBuffer != null) {
                broadcast(realSendMsgByteBuffer)
            } else {
                webSocketServerCallback?.onMessageError(
                    conn,
                    websocketMsg,
                    WebSocketError(0, "getRealSendMsgByteBuffer is null")
                )
            }
        } else {
            WebsocketLog.d(TAG, "发送端的id $sendMsgId 接收端 $receiveMsgId")
            // The receiver is found by receive id exactly as in the text handler.
            val receiveConn = receiveMsgId?.let { msgIdConnectMap[it] }
            if (receiveConn != null) {
                webSocketServerCallback?.onMessage(conn, websocketMsg)
                WebsocketLog.d(
                    TAG,
                    "onMessage string from : $sendMsgId to $receiveMsgId"
                )
                val realSendMsgByteBuffer = websocketMsg?.getRealSendMsgByteBuffer()
                if (realSendMsgByteBuffer != null) {
                    // The buffer returned by getRealSendMsgByteBuffer is sent as is to the one
                    // receiver.
                    receiveConn.send(realSendMsgByteBuffer)
                } else {
                    webSocketServerCallback?.onMessageError(
                        conn,
                        websocketMsg,
                        WebSocketError(0, "getRealSendMsgByteBuffer is null")
                    )
                }
            } else {
                webSocketServerCallback?.onMessageError(
                    conn, websocketMsg, WebSocketError(
                        0,
                        "receiveId: $receiveMsgId has not conn"
                    )
                )
            }
        }

    }

    // conn may be null when the error is not tied to a single connection, so the address is read
    // null-safely.
    override fun onError(conn: WebSocket?, ex: Exception) {
        WebsocketLog.d(
            TAG, "Error occurred on connection " + conn?.remoteSocketAddress
                    + " ex " + ex + " ex message : " + ex.message
        )
        webSocketServerCallback?.onError(conn, ex)
    }

    /**
     * Binds [msgId] to [conn] unless another open connection already holds it.
     */
    private fun bindMsgId(msgId: Any?, conn: WebSocket?): Boolean {
        // compute runs atomically per key, so two connections claiming one id cannot both win. For
        // example, if id 7 is held by open conn1 and conn2 asks, conn1 is kept and the result is
        // false. If conn1 has closed but onClose has not yet cleared it, conn2 takes the id and
        // the result is true. Callers pass a non-null id because ConcurrentHashMap rejects null
        // keys.
        val bound = msgIdConnectMap.compute(msgId) { _, current ->
            if (current != null && current !== conn && current.isOpen) current else conn
        }
        // Identity comparison tells whether the stored connection is the caller's own.
        return bound === conn
    }

    // webServerHostname may be null here, in which case the log shows "null" before the port.
    override fun onStart() {
        WebsocketLog.d(
            TAG,
            "Server onStart " + webServerHostname + ":" + webServerPort
        )
        webSocketServerCallback?.onStart()
    }

}
