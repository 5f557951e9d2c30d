/*
 * Drives BarcodeController with scanned texts against a local PlusAuthServer and checks the end
 * dialog and the AuthDB rows each scan leaves. OTP URIs become accounts with their own pages, a
 * PlusAuth QR is registered with the server and its key is stored, and unreadable or refused codes
 * save nothing. Each scan builds a fresh scanner activity and calls barcodeResult directly, so no
 * camera is involved.
 */
package com.dradavo.plusauth2

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dradavo.plusauth2.stubs.AndroidKeyStoreProvider
import com.dradavo.plusauth2.stubs.PlusAuthServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import io.realm.Realm
import java.security.KeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AddConnectionTest {
    private val server = PlusAuthServer()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Installed before any activity starts, so the key generation in registerPlusAuth finds an
        // AndroidKeyStore provider.
        AndroidKeyStoreProvider.install()
        server.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drainDatabase()
        // Clears recorded dialogs so the first scan waits for its own dialog.
        ShadowDialog.reset()
    }

    @After
    fun tearDown() = server.stop()

    /** Scans [text] and returns the end dialog's title and message. */
    private fun scan(text: String): Pair<String, String> {
        val scanner = Robolectric.buildActivity(BarcodeController::class.java).setup().get()
        scanner.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        // The save and the server call finish after barcodeResult returns, so the dialog appears
        // only later.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Reset after reading, so the next scan in the same test can't pick up this dialog.
        ShadowDialog.reset()
        return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() to
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    private fun rows() = Realm.getDefaultInstance().where(AuthDB::class.java).findAll().toList()

    private val complete get() = main.getString(R.string.barcode_scan_complete_title_complete)

    @Test
    fun otpQrCodesBecomeAccounts() {
        val totp = "otpauth://totp/Example:alice?secret=JBFHX9CSUMMI2IFV&issuer=Example"
        assertEquals(complete to main.getString(R.string.barcode_scan_complete_desc_complete), scan(totp))
        // The same URI scanned a second time also succeeds; its row gets the name with a (1)
        // suffix.
        assertEquals(complete, scan(totp).first)
        assertEquals(complete, scan("otpauth://hotp/Bank:bob?secret=GEZDGNBVGY3TQOJQ&counter=5").first)

        val (first, second, hotp) = rows()
        // TOTP rows get auth_mode 2 and auth_type 1; the HOTP row gets auth_type 2 and keeps the
        // scanned counter 5.
        assertEquals(listOf(2, 1, "Example", "alice", "JBFHX9CSUMMI2IFV"),
            listOf(first.auth_mode, first.auth_type, first.site_name, first.user_name, first.otp_secret))
        assertEquals("alice(1)", second.user_name)
        assertEquals(listOf(2, "Bank", "bob", 5), listOf(hotp.auth_type, hotp.site_name, hotp.user_name, hotp.hotp_counter))
        assertEquals(listOf(0, 1, 2), rows().map { it.site_id })

        // the new account has its page, ready to start
        drainDatabase()
        val page = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drainDatabase()
        layOut(page.window.decorView)
        idleUntil { page.findViewById<TextView>(R.id.button3) != null }
        assertEquals("Example", page.findViewById<TextView>(R.id.TextView_sitename).text.toString())
        assertEquals("Start", page.findViewById<TextView>(R.id.button3).text.toString())
    }

    @Test
    fun plusAuthQrRegistersWithTheServer() {
        assertEquals(complete, scan(server.registrationQr("SiteA", "user1")).first)
        drainDatabase()
        val row = rows().single()
        // The row's uuid must equal the terminal id BarcodeController sent as UUID.
        val terminalId = Realm.getDefaultInstance().where(AuthMngDB::class.java).findFirst()!!.terminal_id
        assertEquals(listOf("SiteA", "user1", 2, 0, "${server.baseUrl}/auth", terminalId),
            listOf(row.site_name, row.user_name, row.auth_mode, row.auth_type, row.url, row.uuid))
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val publicKey = keyStore.getCertificate("PlusAuth-key-SiteA-user1").publicKey
        // The stored public key is the key under the alias built from NAME and USERD, in Base64
        // without line breaks.
        assertEquals(android.util.Base64.encodeToString(publicKey.encoded, android.util.Base64.NO_WRAP), row.public_key)
    }

    @Test
    fun unreadableOrRefusedCodesSaveNothing() {
        val readError = main.getString(R.string.barcode_scan_error_title_read_error) to main.getString(R.string.barcode_scan_error_desc_format_error)
        // Not otpauth and not JSON, so the parser throws inside barcodeResult's try.
        assertEquals(readError, scan("hello"))
        // A secret outside the Base32 alphabet fails Base32String.decode before anything is saved.
        assertEquals(readError, scan("otpauth://totp/Example:alice?secret=NOT-BASE32!"))
        val error = main.getString(R.string.barcode_scan_complete_title_error) to main.getString(R.string.barcode_scan_complete_desc_error)
        // a PASS the server never issued: RTN 1
        val forged = server.registrationQr("SiteA", "user1").replace(Regex("\"PASS\":\"[^\"]*\""), "\"PASS\":\"forged\"")
        assertEquals(error, scan(forged))
        // the server is down: the request fails
        val qr = server.registrationQr("SiteB", "user2")
        // Stopped after the QR is made, so the registration request itself fails.
        server.stop()
        assertEquals(error, scan(qr))
        drainDatabase()
        // None of the four scans left a row.
        assertEquals(0, rows().size)
    }
}
