/*
 * Decodes Base32 five bits per character, writing a byte each time eight bits have built up, after
 * stripping trailing = and upper-casing; fewer than eight leftover bits are dropped. Example:
 * "MZXW6===" gives "foo" with one bit left over.
 */
package com.dradavo.plusauth2

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Base32 (RFC 4648 alphabet, case-insensitive) as otpauth secrets use it.
 */
object Base32String {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    class DecodingException(message: String) : Exception(message)

    @Throws(DecodingException::class)
    fun decode(encoded: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in encoded.trimEnd('=').uppercase(Locale.US)) {
            val value = ALPHABET.indexOf(c)
            // Any other character, including an inner =, throws.
            if (value < 0) throw DecodingException("Illegal character: $c")
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                out.write(buffer shr (bits - 8))
                bits -= 8
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        return out.toByteArray()
    }
}
