/*
 * Registers the account a scanned QR code describes: an otpauth URI becomes a TOTP or HOTP
 * account, saved on the Realm coroutine scope, and any other text is read as JSON and registered
 * with a PlusAuth server. For PlusAuth it creates an RSA key pair in the Android keystore, signs
 * the scanned PASS with it, and posts the signature and the public key. The server's answer goes
 * to BarcodeControllerRunCallback, which is given this activity and a main-looper Handler. An
 * exception thrown while the scan is parsed ends in the format-error dialog, and showEndDialog's
 * only button finishes the activity.
 */
package com.dradavo.plusauth2

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import io.realm.Realm
import java.io.ByteArrayInputStream
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * QRコードを読み取り、TOTP/HOTP のアカウントまたは PlusAuth の接続先を登録する
 */
class BarcodeController : AppCompatActivity(), BarcodeCallback {
    private lateinit var barcodeView: DecoratedBarcodeView

    companion object {
        const val TAG = "BarcodeController"
        private const val REQUEST_CAMERA = 1
        /**
         * Every PlusAuth scan overwrites these with the key it just generated, so they hold only
         * the latest registration's key; b64PublicKey is that key's encoded form in Base64 without
         * line breaks.
         */
        var mPublicKey: PublicKey? = null
        var b64PublicKey: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.decorated_barcode_view)
        barcodeView = findViewById(R.id.decoratedBarcodeView)
        barcodeView.setStatusText(getString(R.string.barcordreader_message))
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
        // Asks for a single result, so barcodeResult is called for the first code read and this
        // activity scans no further codes.
        barcodeView.decodeSingle(this)
    }

    /**
     * The camera preview runs only between onResume and onPause.
     */
    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    override fun barcodeResult(result: BarcodeResult) {
        // A null text becomes empty, which is neither an otpauth URI nor JSON, so it ends in the
        // format-error dialog.
        val text = result.text ?: ""
        Logger.info(TAG, "barcodeResult")
        // The try covers only the parsing and checks done before this method returns; the account
        // save and the server request finish later, so their failures never reach this catch.
        try {
            if (text.startsWith(OTPAuth.OTP_SCHEME + "://")) saveOtpAccount(Uri.parse(text)) else registerPlusAuth(text)
        } catch (e: Exception) {
            Logger.error(TAG, "QR format error", e)
            showEndDialog(getString(R.string.barcode_scan_error_title_read_error),
                getString(R.string.barcode_scan_error_desc_format_error),
                getString(R.string.barcode_scan_error_press_left_key_for_rtn))
        }
    }

    // otpauth://totp/ISSUER:NAME?secret=…&issuer=…(&counter=…)
    private fun saveOtpAccount(uri: Uri) {
        // Any authority other than the two OTPAuth types throws here, so the scan shows the format
        // error.
        val type = when (uri.authority) {
            OTPAuth.TOTP -> OtpProvider.OtpType.TOTP
            OTPAuth.HOTP -> OtpProvider.OtpType.HOTP
            else -> throw IllegalArgumentException("Unknown OTP type")
        }
        val label = uri.path?.removePrefix("/") ?: ""
        val secret = uri.getQueryParameter(OTPAuth.SECRET_PARAM)
        require(label.isNotEmpty() && !secret.isNullOrEmpty()) { "No name or secret" }
        // The result is discarded because the call only validates: a character outside the Base32
        // alphabet throws DecodingException here, before anything is saved.
        Base32String.decode(secret)
        // Without an issuer parameter, the issuer is the label's text before the first colon, e.g.
        // "Bank:bob" gives "Bank"; a label with no colon gives an empty issuer.
        val issuer = uri.getQueryParameter(OTPAuth.ISSUER_PARAM) ?: label.substringBefore(':', "")
        val name = AccountIndex(label, issuer, secret).strippedName
        // A missing counter takes the default; a non-numeric one throws NumberFormatException and
        // shows the format error.
        val counter = uri.getQueryParameter(OTPAuth.COUNTER_PARAM)?.toInt() ?: OTPAuth.DEFAULT_HOTP_COUNTER
        // The save runs on RealmExecutor's scope; the completion dialog switches to
        // Dispatchers.Main because it touches views.
        RealmExecutor.coroutineScope.launch {
            runSaveSecret(Ref.ObjectRef<String>().apply { element = issuer }, Ref.ObjectRef<String>().apply { element = name },
                secret, Ref.ObjectRef<OtpProvider.OtpType>().apply { element = type }, Ref.IntRef().apply { element = counter })
            withContext(Dispatchers.Main) {
                showEndDialog(getString(R.string.barcode_scan_complete_title_complete),
                    getString(R.string.barcode_scan_complete_desc_complete),
                    getString(R.string.barcode_scan_complete_press_left_key_for_rtn))
            }
        }
    }

    // {"NAME":…, "USERD":…, "PASS":…, "URL":…}: 鍵ペアを作り、PASS の署名と公開鍵をサーバーへ送る
    private fun registerPlusAuth(text: String) {
        val parser = Ref.ObjectRef<Parser>().apply { element = Parser.default() }
        // Text that is not JSON, or is JSON but not an object, throws here; a missing NAME, USERD,
        // PASS or URL throws at a !! below. Both cases end in the format error.
        val json = Ref.ObjectRef<JsonObject>().apply { element = parser.element.parse(ByteArrayInputStream(text.toByteArray())) as JsonObject }
        val name = json.element.string("NAME")!!
        val userd = json.element.string("USERD")!!
        val pass = json.element.string("PASS")!!
        val url = json.element.string("URL")!!

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        // The alias joins NAME and USERD, so a later scan for the same pair uses the same alias;
        // the key can only sign, with SHA-256 and PKCS#1 padding.
        generator.initialize(KeyGenParameterSpec.Builder("PlusAuth-key-$name-$userd", KeyProperties.PURPOSE_SIGN)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .build())
        val keyPair = generator.generateKeyPair()
        mPublicKey = keyPair.public
        // NO_WRAP keeps the Base64 on one line, so it can be sent as a single form value.
        b64PublicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
        val sig = Signature.getInstance(SIGN_ALGORITHM)
        sig.initSign(keyPair.private)
        sig.update(pass.toByteArray())
        // secPass is the signature over PASS's UTF-8 bytes, Base64 encoded without line breaks.
        val secPass = Base64.encodeToString(sig.sign(), Base64.NO_WRAP)

        setRealm(Realm.getDefaultInstance())
        // Reads the terminal id from the AuthMngDB row keyed by MNG_KEY before the instance is
        // closed; with no such row, an empty UUID is sent.
        val uuid = getRealm().where(AuthMngDB::class.java).equalTo("mngKey", MNG_KEY).findFirst()?.terminal_id ?: ""
        getRealm().close()

        val request = Request.Builder()
            .url(url)
            .post(FormBody.Builder()
                .add("UUID", uuid)
                .add("USERD", userd)
                .add("SECPASS", secPass)
                .add("PUBKEY", b64PublicKey!!)
                .add("VERS", BuildConfig.VERSION_NAME)
                .build())
            .addHeader("User-Agent", "plusauth/${BuildConfig.VERSION_NAME} (${BuildConfig.APPLICATION_ID}; build: ${BuildConfig.VERSION_CODE}; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
            .build()
        // enqueue returns at once; the callback is handed the PASS, the signature and the
        // error-dialog texts, resolved here, to finish the registration when the server answers or
        // the call fails.
        OkHttpClient.Builder().addNetworkInterceptor(LoggingInterceptor()).build().newCall(request).enqueue(
            BarcodeControllerRunCallback(this, Handler(Looper.getMainLooper()), Ref.IntRef(), Ref.ObjectRef(), pass, secPass,
                parser, json, Ref.ObjectRef(), name, userd,
                Ref.ObjectRef<String>().apply { element = getString(R.string.barcode_scan_complete_title_error) },
                Ref.ObjectRef<String>().apply { element = getString(R.string.barcode_scan_complete_desc_error) },
                Ref.ObjectRef<String>().apply { element = getString(R.string.barcode_scan_error_press_left_key_for_rtn) },
                uuid))
    }

    // 署名を検証する
    internal fun verify(publicKey: PublicKey, resPass: String, b64sig: String): Boolean {
        // Checks b64sig against resPass's UTF-8 bytes with the given public key, using the same
        // algorithm the signing in registerPlusAuth uses; a mismatch returns false.
        val signature = Signature.getInstance(SIGN_ALGORITHM)
        signature.initVerify(publicKey)
        signature.update(resPass.toByteArray())
        return signature.verify(Base64.decode(b64sig, Base64.NO_WRAP))
    }

    fun showEndDialog(title: String, message: String, completeText: String) {
        // 登録できた場合は、メイン画面のページを作り直す
        if (title == getString(R.string.barcode_scan_complete_title_complete)) flushFlg = true
        // The dialog is not cancelable, so the back key can't dismiss it; the button is the only
        // way out, and it finishes the scanner.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(completeText) { _, _ -> finish() }
            .show()
    }
}
