package cn.allenex.log.api

/**
 * A debug log printer. By default [d] hands each line on to [getBasePrinter], and prints nothing
 * while that is null; the printer at the end of the chain overrides [d].
 */
interface ILogPrinter {

    /**
     * Null ends the chain, so a printer that overrides nothing prints nothing.
     */
    fun getBasePrinter(): ILogPrinter? = null

    fun d(tag: String, msg: String) {
        getBasePrinter()?.d(tag, msg)
    }
}
