/*
 * Produces HOTP and TOTP passcodes for accounts stored as AuthDB records in the default Realm,
 * where an AccountIndex matches a record only when user_name, site_name and otp_secret all agree.
 * getNextCode and respondToChallenge both go through getCurrentCode, which looks up the OTP type,
 * picks the moving factor and hands it to computePin. For TOTP the factor comes from totpClock and
 * totpCounter; for HOTP the stored hotp_counter is first increased and saved, so each HOTP code
 * request changes the database. computePin decodes the Base32 secret, signs with HMAC-SHA1 and
 * lets PasscodeGenerator produce a 6-digit code, or 9 digits when a challenge is given. Each
 * lookup opens its own Realm instance and closes it before returning.
 */
package com.dradavo.plusauth2

import io.realm.Realm
import io.realm.kotlin.where
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.util.Arrays
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class OtpProvider
/**
 * コンストラクター
 *
 * @param interval TOTPの時間間隔
 * @param totpClock TOTPのクロック
 */(
// TOTPの時間間隔
        interval: Int,
        // TOTPを生成するためのクロック
        val totpClock: TotpClock?) {
    // Converts seconds into the TOTP step count using the interval given at construction, 30
    // seconds when the one-argument constructor is used.
    val totpCounter: TotpCounter = TotpCounter(interval)

    /**
     * OTPのタイプ。
     */
    enum class OtpType(val value: Int) {
        TOTP(1), HOTP(2), NOT_OTP(0);

        companion object {
            // valueからOTPTypeを返すメソッド
            fun getEnum(v: Int): OtpType? = values().firstOrNull { it.value == v }
        }
    }

    /**
     * コンストラクター。
     *
     * @param totpClock TOTPを生成するためのクロック
     */
    constructor(totpClock: TotpClock?) : this(DEFAULT_INTERVAL, totpClock) {}

    /**
     * 特定の利用者アカウントのOTPを生成するためにどの種類の方式が利用されているか返す。
     *
     * @param account GetNextCodeコールのターゲット
     * @return OTP方式
     */
    fun getType(account: AccountIndex): OtpType {
        var otpType = OtpType.NOT_OTP

        // Realmデータベースのデフォルトインスタンスを取得
        val db = Realm.getDefaultInstance()

        val global = db.where<AuthDB>()
                .equalTo("user_name", account.name)
                .equalTo("site_name", account.issuer)
                .equalTo("otp_secret", account.secret)
                .findAll()

        // Only a single exact match yields a type; no match, several matches or an auth_type other
        // than 1 or 2 all give NOT_OTP.
        if (global.count() == 1) {
            // データを取得
            val authPref: AuthDB? = global[0]

            if (authPref != null) {
                when (authPref.auth_type) {
                    OtpType.TOTP.value -> otpType = OtpType.TOTP
                    OtpType.HOTP.value -> otpType = OtpType.HOTP
                }
            }
        }

        db.close()

        return otpType
    }

    /**
     * OTPソースに設定された利用者アカウントのリストを返します。
     *
     * @return ユーザーアカウントのリスト
     */
    fun enumerateAccounts(): List<AccountIndex> {
        val accountList = mutableListOf<AccountIndex>()

        // Realmデータベースのデフォルトインスタンスを取得
        val db = Realm.getDefaultInstance()

        // Records whose auth_type is TOTP (1) or HOTP (2) are listed; all others are skipped.
        val arrayOfNumbers = arrayOf(OtpType.TOTP.value,OtpType.HOTP.value)
        val global = db.where<AuthDB>()
            .`in`("auth_type", arrayOfNumbers)
            .findAll()

        for (authPref in global) {
            val indexAcnt = AccountIndex(authPref.user_name, authPref.site_name, authPref.otp_secret)
            accountList.add(indexAcnt)
        }

        db.close()

        return accountList
    }

    /**
     * 利用者アカウントのためのOTP値を取得します。
     *
     *
     * NOTE: 実現方式によっては、(HOTPの場合は)次回のOTPを生成するためにカウンターをインクリメントする場合があります。
     * これは、計算されるたびに次回の値が変更される可能性があります。
     */
    fun getNextCode(account: AccountIndex?): String {
        // Without a challenge the code is 6 digits, and for an HOTP account each call advances the
        // stored counter.
        return getCurrentCode(account, null)
    }

    /**
     * 与えられたセキュリティコードを組み込んだ上でOTP値を取得します。
     * OTPの値はインクリメントされている可能性があります。
     *
     * @param challenge セキュリティコード
     */
    fun respondToChallenge(account: AccountIndex?, challenge: String?): String {
        var code = ""

        // A null challenge gives the same result as getNextCode; otherwise the challenge's UTF-8
        // bytes are mixed into a 9-digit code.
        if (challenge == null) {
            code = getCurrentCode(account, null)
        } else {
            try {
                val charsetName = "UTF-8"
                val charset = Charset.forName(charsetName)
                val challengeBytes = challenge.toByteArray(charset)
                code = getCurrentCode(account, challengeBytes)
            } catch (e: UnsupportedEncodingException) {
                // Shouldn't happen: UTF-8 to bytes should always work.
            }
        }

        return code
    }

    /**
     * 現在の時間間隔の開始から経過した秒数を返します。
     */
    val elapsedSeconds: Int
        get() {
            // Needs a non-null totpClock; the remainder of the second count by the time step is
            // the position in the interval, so 95 seconds with a 30-second step gives 5.
            val seconds = Utilities.millisToSeconds(totpClock!!.nowMillis())
            val elapsedTime = seconds % totpCounter.timeStep

            return if (elapsedTime <= Integer.MAX_VALUE && elapsedTime >= Integer.MIN_VALUE)
                elapsedTime.toInt()
            else
                0
        }

    /**
     * システムクロックで設定された現在時刻を返します。
     *
     * @return 現在時刻、ミリ秒
     */
    val nowMillis: Long
        get() = if (totpClock != null) totpClock.nowMillis() else 0

    /**
     * チャレンジに応じた現在のOTP値を返します。
     */
    private fun getCurrentCode(account: AccountIndex?, challenge: ByteArray?): String {
        // now stays 0 and becomes the moving factor for accounts whose type is NOT_OTP.
        val now = 0L
        val otpType: OtpType?
        val nowSeconds: Long

        // A null account throws OtpSourceException before any lookup.
        if (account == null) {
            throw OtpSourceException("No account")
        }
        otpType = this.getType(account)

        val user = account.name
        val site = account.issuer
        val secret = account.secret

        Logger.info("CURRENT_CODE", "＝＝＝＝＝START＝＝＝＝＝")
        Logger.info("CURRENT_CODE", "User:$user")
        Logger.info("CURRENT_CODE", "Issuer:$site")
        Logger.info("CURRENT_CODE", "type:$otpType")

        val otpValue: Long
        when (otpType) {
            OtpType.TOTP -> {
                // TOTP: totpCounter turns the clock time in seconds into the step number that is
                // signed; a non-null totpClock is required.
                val nowMillis = totpClock!!.nowMillis()
                nowSeconds = Utilities.millisToSeconds(nowMillis)
                otpValue = totpCounter.getValueAtTime(nowSeconds)

                Logger.debug("CURRENT_CODE", "nowMillis:$nowMillis")
                Logger.debug("CURRENT_CODE", "nowSeconds:$nowSeconds")
            }
            // HOTP: the counter is stored first and then read back, so a stored counter of 4
            // becomes 5 and the code is computed for 5.
            OtpType.HOTP -> {
                // Computing hotp has the side-effect of incrementing counter
                incrementCounter(account)
                otpValue = getCounter(account).toLong()
            }
             else-> otpValue = now
        }

        Logger.info("CURRENT_CODE", "challenge:${Arrays.toString(challenge)}")
        Logger.info("CURRENT_CODE", "＝＝＝＝＝END＝＝＝＝＝")

        // The secret passed on comes from the AccountIndex itself, not from the stored record.
        return computePin(secret, otpValue, challenge)
    }

    /**
     * 秘密とotp状態とパラメーターのチャレンジに応じたOTP値を計算します。
     *
     * @param secret 秘密
     * @param otpState OTP状態 (カウンターまたは時間)
     * @param challenge セキュリティコード
     */
    private fun computePin(secret: String?, otpState: Long, challenge: ByteArray?): String {
        Logger.warn("computePin", "otpState:$otpState")
        Logger.warn("computePin", "challenge:$challenge")

        // A null or empty secret is rejected before any key is decoded.
        if (secret == null || secret.length == 0) {
            throw OtpSourceException("Null or empty secret")
        }

        try {
            val keyBytes = decodeKey(secret)
            // The Base32-decoded secret is the HMAC-SHA1 key, and the Signer below lets
            // PasscodeGenerator sign its data with this Mac.
            val mac = Mac.getInstance("HMACSHA1")
            mac.init(SecretKeySpec(keyBytes, ""))

            // Create the PasscodeGenerator
            val signer1 = object : PasscodeGenerator.Signer {
                override fun sign(data: ByteArray): ByteArray {
                    return mac.doFinal(data)
                }
            }
            // Plain codes are PIN_LENGTH (6) digits; challenge responses use REFLECTIVE_PIN_LENGTH
            // (9).
            val pinLength = if (challenge == null) PIN_LENGTH else REFLECTIVE_PIN_LENGTH
            val pcg = PasscodeGenerator(signer1, pinLength)

            return if (challenge == null) pcg.generateResponseCode(otpState) else pcg.generateResponseCode(
                otpState,
                challenge
            )
        } catch (e: GeneralSecurityException) {
            // Crypto and Base32 decoding failures are both rethrown as OtpSourceException with the
            // cause kept.
            throw OtpSourceException("Crypto failure", e)
        } catch (e: Base32String.DecodingException) {
            throw OtpSourceException("Crypto failure", e)
        }
    }

    /**
     * アクセス者に渡すOTP秘密鍵を取得します。
     *
     * @param index OTP秘密鍵を取得する利用者
     */
    fun getSecret(index: AccountIndex): String? {
        // Gives null when no single record matches the index.
        val authPref = getAccount(index)
        var secret: String? = null

        if (authPref != null) {
            secret = authPref.otp_secret
        }

        return secret
    }

    /**
     * HOTP name-pinのカウンターをインクリメントします。
     */
    private fun incrementCounter(index: AccountIndex?) {
        // Requires exactly one matching record; otherwise getAccount returns null and the
        // authPref!! below throws.
        val old = getCounter(index)
        Logger.info("incrementCounter", index.toString() + " old counter:" + old)
        val authPref = getAccount(index)
        // The copy gets the new counter and is stored back in a transaction.
        val db = Realm.getDefaultInstance()
        db.executeTransaction { authPref!!.hotp_counter = old + 1; it.copyToRealmOrUpdate(authPref) }
        db.close()
        Logger.info("incrementCounter", index.toString() + " new counter:" + getCounter(index))
    }

    /**
     * AccountIndexを基に、AuthDBを取得する。
     */
    private fun getAccount(index: AccountIndex?): AuthDB? {
        // A null index throws at index!!.
        val db = Realm.getDefaultInstance()
        val global = db.where<AuthDB>()
                .equalTo("user_name", index!!.name)
                .equalTo("site_name", index.issuer)
                .equalTo("otp_secret", index.secret)
                .findAll()
        var authPref: AuthDB? = null

        // Only an exact single match is returned, as an unmanaged copy that stays readable after the
        // close below; no match or several matches give null.
        if (global.count() == 1) {
            authPref = db.copyFromRealm(global[0])
        }
        db.close()

        return authPref

    }

    /**
     * 利用者に対するカウンターを取得する。設定が無い場合は0
     */
    private fun getCounter(index: AccountIndex?): Int {
        val authPref = getAccount(index)
        // No single matching record gives 0.
        return authPref?.hotp_counter ?: 0

    }

    /**
     * OTPソースの例外。
     */
    class OtpSourceException : Exception {
        constructor(error: String?) : super(error)

        constructor(error: String, cause: Exception) : super(error, cause)
    }

    companion object {
        private const val PIN_LENGTH = 6
        private const val REFLECTIVE_PIN_LENGTH = 9
        /**
         * TOTP step in seconds used by the one-argument constructor.
         */
        const val DEFAULT_INTERVAL = 30

        private fun decodeKey(secret: String): ByteArray {
            return Base32String.decode(secret)
        }
    }
}
