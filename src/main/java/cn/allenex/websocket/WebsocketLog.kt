/*
 * A single shared ILogPrinter that stores its base printer through setBasePrinter and returns it
 * from getBasePrinter. It is null until first set.
 */
package cn.allenex.websocket

import cn.allenex.log.api.ILogPrinter

object WebsocketLog : ILogPrinter {
    private var basePrinter: ILogPrinter? = null

    fun setBasePrinter(basePrinter: ILogPrinter) {
        WebsocketLog.basePrinter = basePrinter
    }

    override fun getBasePrinter(): ILogPrinter? = basePrinter
}
