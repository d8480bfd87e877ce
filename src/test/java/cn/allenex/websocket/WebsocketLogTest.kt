/*
 * Checks that WebsocketLog.d writes nothing to standard output while no base printer is set, and
 * that it hands each later line, in order, to the printer given to setBasePrinter.
 */
package cn.allenex.websocket

import cn.allenex.log.api.ILogPrinter
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Runs in a JVM of its own (surefire's reuseForks=false), where no printer is set yet.
class WebsocketLogTest {

    @Test
    fun `nothing is printed before a printer is set, every line after`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output goes to a buffer so the test can show that the unset logger prints
        // nothing; the finally block restores it even if d throws.
        System.setOut(PrintStream(out))
        try {
            WebsocketLog.d("T", "before")
        } finally {
            System.setOut(stdout)
        }
        assertEquals("", out.toString())
        val lines = mutableListOf<String>()
        WebsocketLog.setBasePrinter(object : ILogPrinter {
            override fun d(tag: String, msg: String) {
                lines += "$tag $msg"
            }
        })
        WebsocketLog.d("T", "one")
        WebsocketLog.d("T", "two")
        assertEquals(listOf("T one", "T two"), lines)
    }
}
