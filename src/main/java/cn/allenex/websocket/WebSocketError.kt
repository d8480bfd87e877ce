/*
 * Holds an error code, message and cause, and returns them unchanged through IError's getters. The
 * code defaults to zero.
 */
package cn.allenex.websocket

import cn.allenex.base.IError

data class WebSocketError(
    val code: Int = 0,
    val msg: String?,
    val e: Throwable? = null,
) : IError {
    override val errorCode: Int
        get() = code

    override val errorMsg: String?
        get() = msg

    override val error: Throwable?
        get() = e
}
