package cn.allenex.base

/**
 * An error value: its code, its message and the throwable behind it, if any.
 */
interface IError {
    val errorCode: Int
    /**
     * Nullable, so a string template prints it as the text null.
     */
    val errorMsg: String?
    val error: Throwable?
}
