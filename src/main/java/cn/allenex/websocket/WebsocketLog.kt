package cn.allenex.websocket

import cn.allenex.log.api.ILogPrinter

object WebsocketLog : ILogPrinter {
    /**
     * Stays null until setBasePrinter runs, so getBasePrinter returns null before then.
     */
    private var logILogPrinter: ILogPrinter? = null

    fun setBasePrinter(logILogPrinter: ILogPrinter) {
        WebsocketLog.logILogPrinter = logILogPrinter
    }

    override fun getBasePrinter(): ILogPrinter? = logILogPrinter
}
