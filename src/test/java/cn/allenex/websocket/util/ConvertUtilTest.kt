/*
 * Checks that ConvertUtil's compress and uncompress round trip text, including non-ASCII
 * characters, and that converUnchart reads a byte as unsigned.
 */
package cn.allenex.websocket.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConvertUtilTest {

    @Test
    fun `gzip round trips and a byte reads as 0 to 255`() {
        val text = "接受到 héllo | ✓"
        assertEquals(text, ConvertUtil.uncompress(ConvertUtil.compress(text)))
        // A non-string value comes back as its toString text.
        assertEquals("[1, 2]", ConvertUtil.uncompress(ConvertUtil.compress(listOf(1, 2) as Any)))
        assertEquals(255, ConvertUtil.converUnchart((-1).toByte()))
    }
}
