package cn.allenex.websocket.server

import java.nio.ByteBuffer

/**
 * A message decoded by the caller's function for [AllenexWebSocketServer].
 * @param S the type of the sender's id
 * @param R the type of the receiver's id
 */
abstract class BaseWebSocketMsg<S, R> {

    /**
     * May be null; a message whose receiver id is null and not to all reaches onMessageError, as
     * the tests show.
     */
    abstract fun getSendMsgId(): S?

    abstract fun getReceiveMsgId(): R?

    /**
     * Whether every open connection receives the message, whatever its receiver id.
     */
    abstract fun isAllCanReceive(): Boolean

    /**
     * What the receiver gets for a text message.
     */
    abstract fun getRealSendMsgString(): String?

    /**
     * What the receiver gets for a binary message.
     */
    abstract fun getRealSendMsgByteBuffer(): ByteBuffer?
}
