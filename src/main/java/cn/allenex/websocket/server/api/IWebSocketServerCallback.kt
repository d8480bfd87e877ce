package cn.allenex.websocket.server.api

import cn.allenex.websocket.WebSocketError
import org.java_websocket.WebSocket

/**
 * Every callback has an empty default body, so an implementation overrides only the events it
 * needs. The type parameter is the decoded message type handed to onOpen, onMessage and
 * onMessageError.
 */
interface IWebSocketServerCallback<T> {

    /**
     * websocket server start
     */
    fun onStart(){}

    /**
     *When a new client connects to the server
     *client connect callback
     *@param conn The connection object of the connected client
     *@param handshake custom client message
     */
    fun onOpen(conn: WebSocket, handshake: T?) {}

    /**
     *When a client connection is closed
     *client close callback
     *@param conn The connection object of the client
     *@param code status code
     *@param reason Reason for closing the connection
     *@param remote Whether the connection was closed by the remote end
     */
    fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean){}
    /**
     *When the server receives a new message sent by the client
     */
    fun onMessage(conn: WebSocket?, message: T?) {}

    /**
     * message transmission error
     */
    fun onMessageError(conn: WebSocket?, message: T?,  errorMsg : WebSocketError) {}

    /**
     *When the server has an error
     */
    fun onError(conn: WebSocket?, ex: Exception) {}
}
