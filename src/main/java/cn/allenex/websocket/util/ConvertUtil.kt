/*
 * Turns a signed byte into its unsigned value, and gzips or un-gzips data in memory. Text is
 * encoded as UTF-8, written through a gzip stream into a byte buffer, and returned as compressed
 * bytes. Decompression reads the gzip stream back in chunks and decodes the result as UTF-8 text.
 * The private helpers do the same for the raw bytes of a file.
 */
package cn.allenex.websocket.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object ConvertUtil {
    private val TAG = "ConvertUtil"
    fun converUnchart(data: Byte): Int {
        // Masking keeps only the low eight bits, so byte -1 (0xFF) becomes 255 instead of -1.
        return data.toInt() and 0xff
    }


    fun compress(any: Any):ByteArray{
        // Compresses the text of the object's toString().
        return compress(any.toString())
    }
    @Throws(IOException::class)
    fun compress(str: String): ByteArray {
        val out = ByteArrayOutputStream()
        // 使用默认缓冲区大小创建新的输出流
        val gzip = GZIPOutputStream(out)
        gzip.write(str.toByteArray())
        // Closing writes the gzip trailer, so the buffer is read only after this call.
        gzip.close()
        return out.toByteArray()
    }

    @Throws(IOException::class)
    fun uncompress(b: ByteArray?): String {
        val out = ByteArrayOutputStream()
        // 使用默认缓冲区大小创建新的输入流
        val gunzip = GZIPInputStream(ByteArrayInputStream(b))
        val buffer = ByteArray(256)
        var n = 0
        gunzip.use {
            // read returns -1 at end of stream, which ends the loop; each pass copies only the n
            // bytes just read.
            while ( gunzip.read(buffer).also { n =it } >= 0) {
                out.write(buffer, 0, n)
            }
        }
        return String(out.toByteArray())
    }

    @Throws(IOException::class)
    private fun compressClassFile(classFilePath: String): ByteArray {
        val bos = ByteArrayOutputStream()
        GZIPOutputStream(bos).use { gzos ->
            FileInputStream(classFilePath).use { fis ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // Copies the file into the gzip stream in 1024-byte chunks.
                while (fis.read(buffer).also { bytesRead = it } > 0) {
                    gzos.write(buffer, 0, bytesRead)
                }
            }
        }
        return bos.toByteArray()
    }

    @Throws(IOException::class)
    private fun decompressClassFile(compressedBytes: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        GZIPInputStream(ByteArrayInputStream(compressedBytes)).use { gzis ->
            val buffer = ByteArray(1024)
            var bytesRead: Int
            while (gzis.read(buffer).also { bytesRead = it } > 0) {
                bos.write(buffer, 0, bytesRead)
            }
        }
        return bos.toByteArray()
    }
}
