package com.dradavo.plusauth2

import java.nio.ByteBuffer

/**
 * Makes HOTP codes (RFC 4226): the HMAC of the 8-byte state (followed by the challenge, if any),
 * dynamically truncated and cut to passCodeLength decimal digits, zero-padded.
 */
class PasscodeGenerator(private val signer: Signer, private val passCodeLength: Int) {

    interface Signer {
        fun sign(data: ByteArray): ByteArray
    }

    fun generateResponseCode(state: Long): String = generateResponseCode(state, null)

    fun generateResponseCode(state: Long, challenge: ByteArray?): String {
        val stateBytes = ByteBuffer.allocate(8).putLong(state).array()
        val hash = signer.sign(if (challenge == null) stateBytes else stateBytes + challenge)
        val offset = hash[hash.size - 1].toInt() and 0xf
        val truncated = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        var modulus = 1L
        repeat(passCodeLength) { modulus *= 10 }
        return (truncated % modulus).toString().padStart(passCodeLength, '0')
    }
}
