/*
 * Shared constants for otpauth URIs: scheme, totp/hotp names, parameter names, default HOTP
 * counter.
 */
package com.dradavo.plusauth2

object OTPAuth {
    const val DEFAULT_HOTP_COUNTER = 0

    const val OTP_SCHEME = "otpauth"
    const val TOTP = "totp"
    const val HOTP = "hotp"
    const val ISSUER_PARAM = "issuer"
    const val SECRET_PARAM = "secret"
    const val COUNTER_PARAM = "counter"
}
