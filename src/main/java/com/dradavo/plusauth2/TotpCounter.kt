package com.dradavo.plusauth2

/**
 * Counts the TOTP time steps since the Unix epoch (RFC 6238, T0 = 0).
 */
class TotpCounter(val timeStep: Int) {
    /** The counter value for a time in seconds since the epoch; earlier times round down. */
    fun getValueAtTime(time: Long): Long = Math.floorDiv(time, timeStep.toLong())
}
