/*
 * Stand-in for the native SILK codec (a JNI library that no package registry serves). It reads the
 * SILK v3 container for real (optional 0x02 byte, "#!SILK_V3", then frames of a 2-byte
 * little-endian length and their payload, each 20 ms) and writes a 16-bit mono PCM WAV of the same
 * length, but silent: the audio itself is not decoded.
 */
package com.evvator.vap.decoder

import android.content.Context
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

object Silk {

    private const val HEADER = "#!SILK_V3"
    private const val FRAME_MILLIS = 20

    /**
     * The real codec loads its native library here; the stand-in has nothing to load.
     */
    fun init(context: Context) {
    }

    /**
     * Returns false when src is not a SILK v3 file.
     */
    fun decode(src: String, dst: String, sampleRate: Int): Boolean {
        val bytes = File(src).readBytes()
        var pos = if (bytes.isNotEmpty() && bytes[0].toInt() == 2) 1 else 0
        if (bytes.size < pos + HEADER.length || String(bytes, pos, HEADER.length, Charsets.US_ASCII) != HEADER) {
            return false
        }
        pos += HEADER.length
        var frames = 0
        while (pos + 2 <= bytes.size) {
            val length = (bytes[pos].toInt() and 0xff) or ((bytes[pos + 1].toInt() and 0xff) shl 8)
            if (length <= 0 || length >= 0xffff || pos + 2 + length > bytes.size) break
            pos += 2 + length
            frames++
        }
        writeSilentWav(File(dst), sampleRate, sampleRate.toLong() * frames * FRAME_MILLIS / 1000)
        return true
    }

    @Throws(IOException::class)
    private fun writeSilentWav(file: File, sampleRate: Int, samples: Long) {
        val dataSize = (samples * 2).toInt()
        DataOutputStream(file.outputStream().buffered()).use { out ->
            out.writeBytes("RIFF")
            out.writeInt(Integer.reverseBytes(36 + dataSize))
            out.writeBytes("WAVEfmt ")
            out.writeInt(Integer.reverseBytes(16))
            out.writeShort(java.lang.Short.reverseBytes(1).toInt())
            out.writeShort(java.lang.Short.reverseBytes(1).toInt())
            out.writeInt(Integer.reverseBytes(sampleRate))
            out.writeInt(Integer.reverseBytes(sampleRate * 2))
            out.writeShort(java.lang.Short.reverseBytes(2).toInt())
            out.writeShort(java.lang.Short.reverseBytes(16).toInt())
            out.writeBytes("data")
            out.writeInt(Integer.reverseBytes(dataSize))
            out.write(ByteArray(dataSize))
        }
    }
}
