/*
 * Checks the OTP provider against the RFC 4226 and RFC 6238 test vectors. Accounts are stored as
 * AuthDB rows, and the provider is handed an AccountIndex for each one. Expected codes come from
 * pin, which runs the app's PasscodeGenerator over the raw RFC key with a JDK HMAC-SHA1. A
 * mismatch therefore points at Base32 decoding, counter handling or clock correction rather than
 * at the code arithmetic. The TOTP test sets a 7 minute correction through TotpClock, and the HOTP
 * test restarts the Application to show that the advanced counter was stored.
 */
package com.dradavo.plusauth2

import io.realm.Realm
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OtpProviderTest {
    private val app get() = RuntimeEnvironment.getApplication() as InitRealm

    /** RFC 4226 / 6238 secret "12345678901234567890" in Base32. */
    private val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"

    /**
     * Stores a row under site name RFC and returns the index the provider is given. In these
     * tests, type 1 is used for TOTP and type 2 for HOTP.
     */
    private fun account(name: String, type: Int, otpSecret: String = secret, counter: Int = 0): AccountIndex {
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealm(AuthDB(site_name = "RFC", user_name = name, otp_secret = otpSecret, auth_type = type, hotp_counter = counter))
        }
        return AccountIndex(name, "RFC", otpSecret)
    }

    /** The expected code: HMAC-SHA1 over the raw RFC key, through the app's PasscodeGenerator. */
    private fun pin(state: Long, digits: Int = 6, challenge: ByteArray? = null): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("12345678901234567890".toByteArray(), "HmacSHA1")) }
        return PasscodeGenerator(object : PasscodeGenerator.Signer {
            override fun sign(data: ByteArray): ByteArray = mac.doFinal(data)
        }, digits).generateResponseCode(state, challenge)
    }

    private fun storedCounter(name: String) =
        Realm.getDefaultInstance().where(AuthDB::class.java).equalTo("user_name", name).findFirst()!!.hotp_counter

    @Before
    fun settle() = drainDatabase()

    @Test
    fun totpCodeFollowsRfc6238AtTheCorrectedClock() {
        val steps = TotpCounter(OtpProvider.DEFAULT_INTERVAL)
        // The RFC 6238 SHA1 vectors have eight digits, so only their last six are compared. For
        // example, T=59 is step 1, and 94287082 gives 287082.
        mapOf(59L to "94287082", 1111111109L to "07081804", 1111111111L to "14050471",
            1234567890L to "89005924", 2000000000L to "69279037").forEach { (t, code) ->
            assertEquals("T=$t", code.takeLast(6), pin(steps.getValueAtTime(t)))
        }

        val acc = account("totp", 1)
        TotpClock(app).timeCorrectionMinutes = 7 // kept in preferences; the provider's own clock reads it back
        val provider = OtpProvider(TotpClock(app))
        repeat(2) { // the call may straddle a 30 s step boundary once
            val step = System.currentTimeMillis() / 1000 / 30
            val code = provider.getNextCode(acc)
            // The expected code is known only if no step boundary passed during the call;
            // otherwise the loop tries once more.
            if (System.currentTimeMillis() / 1000 / 30 == step) {
                assertEquals(pin(step + 14), code) // +7 minutes = 14 steps later
                return
            }
        }
        fail("step boundary crossed twice")
    }

    @Test
    fun hotpCodesFollowRfc4226AndTheStoredCounterAdvances() {
        val acc = account("hotp", 2)
        val provider = OtpProvider(TotpClock(app))
        // The counter is advanced before computing, so from stored 0 the codes are RFC counters 1..9.
        assertEquals("287082 359152 969429 338314 254676 287922 162583 399871 520489".split(" "),
            (1..9).map { provider.getNextCode(acc) })
        assertEquals("755224", pin(0)) // RFC counter 0, through the same generator
        app.onCreate(); drainDatabase() // restart: the advanced counter must have been stored
        // Nine calls starting from counter 0 leave 9 stored.
        assertEquals(9, storedCounter("hotp"))
    }

    @Test
    fun challengeResponseHasNineDigitsOverTheChallenge() {
        val acc = account("challenge", 2, counter = 4)
        val code = OtpProvider(null).respondToChallenge(acc, "sign me")
        // Stored counter 4 is advanced to 5 first, and the nine-digit code is computed over that
        // counter together with the challenge bytes.
        assertEquals(pin(5, 9, "sign me".toByteArray()), code)
        // The last six digits differ from the plain HOTP code for counter 5, which shows the
        // challenge goes into the hash.
        assertTrue(code.length == 9 && pin(5) != code.takeLast(6))
    }

    @Test
    fun unusableSecretOrNoAccountIsAnOtpSourceException() {
        val bad = account("bad", 1, otpSecret = "NOT-BASE32!")
        // A Base32 decoding failure comes out wrapped in OtpSourceException, with the decoding
        // error kept as the cause.
        val e = assertThrows(OtpProvider.OtpSourceException::class.java) { OtpProvider(TotpClock(app)).getNextCode(bad) }
        assertTrue(e.cause is Base32String.DecodingException)
        assertThrows(OtpProvider.OtpSourceException::class.java) { OtpProvider(null).getNextCode(null) }
    }
}
