/*
 * Registers a site by scanning, then presses the page's status button and checks auth_mode, the
 * button text and the HTML loaded into webview1. It covers the PlusAuth start, reset,
 * device-credential and failure paths and the ten-minute TOTP session. A local PlusAuthServer
 * answers registrations and authentications; an extra HttpServer and a replaced key make the
 * server refuse. update edits the first AuthDB and AuthMngDB rows directly, and openPage rebuilds
 * the main screen so it reads them again.
 */
package com.dradavo.plusauth2

import android.app.Activity
import android.app.KeyguardManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.webkit.WebView
import android.widget.TextView
import com.dradavo.plusauth2.stubs.AndroidKeyStoreProvider
import com.dradavo.plusauth2.stubs.PlusAuthServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthenticateTest {
    private val server = PlusAuthServer()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        // Reports a secure keyguard, so code that checks for one sees a locked device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)!!).setIsKeyguardSecure(true)
        server.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drainDatabase()
    }

    @After
    fun tearDown() = server.stop()

    private fun scan(text: String) {
        Robolectric.buildActivity(BarcodeController::class.java).setup().get()
            .barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        // Waits for a dialog that is actually showing, then clears it so the next scan waits for a
        // new one.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.reset()
        drainDatabase()
    }

    /**
     * Both rows must exist, so this is usable only after a scan has created them.
     */
    private fun update(change: (AuthDB, AuthMngDB) -> Unit) = Realm.getDefaultInstance().executeTransaction { r ->
        change(r.where(AuthDB::class.java).findFirst()!!, r.where(AuthMngDB::class.java).findFirst()!!)
    }

    private fun authMode() = Realm.getDefaultInstance().where(AuthDB::class.java).findFirst()!!.auth_mode

    /** Opens the main screen and returns its first page's status button. */
    private fun openPage(): TextView {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drainDatabase()
        layOut(main.window.decorView)
        // the first tick after a scan rebuilds a page (flushFlg): take the views after that
        idleUntil { !flushFlg && main.findViewById<TextView>(R.id.button3) != null }
        return main.findViewById(R.id.button3)
    }

    /**
     * The data and base URL of the last loadDataWithBaseURL call; null before the first one.
     */
    private fun loaded() = shadowOf(main.findViewById<WebView>(R.id.webview1)).lastLoadDataWithBaseURL

    /**
     * The assertions expect the loaded page to be this asset with the dark-mode placeholder set to
     * 0.
     */
    private fun screen(n: Int) = main.assets.open("screen$n.html").bufferedReader().readText()
        .replace("<!-- setDarkModeFlag -->", "darkModeFlag = 0")

    private fun registerPlusAuth(confirmCredential: Boolean): TextView {
        scan(server.registrationQr("SiteA", "user1"))
        // confirm_credential decides whether a press first asks for the device credential.
        update { _, mng -> mng.confirm_credential = confirmCredential }
        return openPage()
    }

    @Test
    fun plusAuthStartsReadyThenResets() {
        val button = registerPlusAuth(false)
        assertEquals("Start", button.text.toString())
        button.performClick()
        idleUntil { authMode() == 1 }
        idleUntil { button.text == "Ready" }
        // Ready shows screen2, loaded with a base URL that carries the stmsec parameter.
        assertEquals(screen(2), loaded().data)
        assertTrue(loaded().baseUrl, loaded().baseUrl.contains("?stmsec="))

        // a reset the server answers with 500 keeps Ready
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val hits = AtomicInteger()
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close(); hits.incrementAndGet() }
        failing.start()
        val url = Realm.getDefaultInstance().where(AuthDB::class.java).findFirst()!!.url
        update { db, _ -> db.url = "http://127.0.0.1:${failing.address.port}/auth" }
        button.performClick()
        idleUntil { hits.get() == 1 }
        // Gives the handling of the 500 time to finish before auth_mode is checked.
        Thread.sleep(1000)
        drainDatabase()
        failing.stop(0)
        // The refused reset leaves the site in mode 1.
        assertEquals(1, authMode())

        update { db, _ -> db.url = url }
        button.performClick()
        // With the real server back, the same press resets the site to mode 2 and the button to
        // Start.
        idleUntil { authMode() == 2 }
        idleUntil { button.text == "Start" }
    }

    @Test
    fun updatesOfASiteWithoutARowChangeNothing() {
        scan(server.registrationQr("SiteA", "user1"))
        // Only site_id 0 exists after one scan, so 7 matches no row.
        val missing = Ref.IntRef().apply { element = 7 }
        val before = Realm.getDefaultInstance().where(AuthDB::class.java).findAll().map { it.site_id to it.auth_mode }
        plusAuthSetAuthModeThree(missing)
        authModeFailureUpdate(missing)
        authModeResponseUpdate(missing, Ref.ObjectRef<CharSequence>().apply { element = "2026/01/01 00:00:00" })
        updateTotpAuthentication(7, "2026/01/01 00:00:00")
        runBlocking { resetSiteJob(7); onCreateViewStart(missing) }
        // Every updater and job ran with the missing id, and each row's site_id and auth_mode pair
        // is unchanged.
        assertEquals(before, Realm.getDefaultInstance().where(AuthDB::class.java).findAll().map { it.site_id to it.auth_mode })
    }

    @Test
    fun deviceCredentialComesFirst() {
        val button = registerPlusAuth(true)
        button.performClick()
        // With confirm_credential on, the press starts an activity for a result instead of
        // changing auth_mode.
        idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        drainDatabase()
        assertEquals(2, authMode())
        val page = main.supportFragmentManager.fragments.filterIsInstance<MyFragment>().first()
        // Passing request code 1 with RESULT_OK to the page moves the site on to mode 1.
        page.onActivityResult(1, Activity.RESULT_OK, null)
        idleUntil { authMode() == 1 }
    }

    @Test
    fun failuresSetErrorAndTheButtonStaysUsable() {
        val button = registerPlusAuth(false)
        // another key under the alias: the server can't verify the signature
        KeyPairGeneratorFor("PlusAuth-key-SiteA-user1")
        button.performClick()
        idleUntil { authMode() == 3 }
        idleUntil { button.text == "Error" }
        // Error lasts only a while: without another press, the site drops back to mode 2 and the
        // button to Start.
        idleUntil { authMode() == 2 && button.text == "Start" }

        // a terminal the server doesn't know
        update { db, _ -> db.uuid = "unknown" }
        button.performClick()
        // An unknown terminal is refused the same way and ends in mode 3.
        idleUntil { authMode() == 3 }

        // the server is down; a next press is still taken
        update { db, _ -> db.auth_mode = 2 }
        server.stop()
        button.performClick()
        idleUntil { authMode() == 3 }
        // Mode is set back to 2 by hand before each press, so each press starts from Start.
        update { db, _ -> db.auth_mode = 2 }
        button.performClick()
        idleUntil { authMode() == 3 }
    }

    private fun KeyPairGeneratorFor(alias: String) = java.security.KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
        initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setKeySize(2048).build())
    }.generateKeyPair()

    /**
     * A reference TOTP computed apart from the app: HMAC-SHA1 over the big-endian 8-byte step,
     * dynamic truncation, then the last six decimal digits zero-padded.
     */
    private fun totp(secret: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 0xf
        return ((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1000000).toString().padStart(6, '0')
    }

    @Test
    fun totpShowsTheCurrentCodeForTenMinutes() {
        scan("otpauth://totp/Example:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Example")
        update { _, mng -> mng.confirm_credential = false }
        val button = openPage()
        button.performClick()
        idleUntil { authMode() == 4 }
        idleUntil { loaded()?.baseUrl?.contains("&otp=") == true }
        // Counts 30-second steps since the epoch. It is taken after the page loaded, so the shown
        // code may belong to the previous step if a boundary passed in between.
        val step = System.currentTimeMillis() / 30000
        val code = Regex("&otp=(\\d+)").find(loaded().baseUrl)!!.groupValues[1]
        val secret = "12345678901234567890".toByteArray()
        assertTrue(code, code == totp(secret, step) || code == totp(secret, step - 1))
        assertEquals(screen(4), loaded().data)
        assertEquals("Totp", button.text.toString())

        // the Totp button stops it
        button.performClick()
        // A press in TOTP mode ends the session and returns the site to mode 2.
        idleUntil { authMode() == 2 }

        // a start eleven minutes ago has run out
        val old = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Date(System.currentTimeMillis() - 11 * 60000))
        update { db, _ -> db.auth_mode = 4; db.start_datetime = old }
        idleUntil { authMode() == 2 && button.text == "Start" }
        assertEquals(screen(5), loaded().data)
    }

    @Test
    fun totpRunsItsTenMinutesUnderABuddhistCalendarLocale() {
        val locale = Locale.getDefault()
        // Under a Buddhist calendar default locale, dates can be formatted with a different year
        // number; the session must still stay in mode 4 and not be read as expired.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-ca-buddhist"))
        try {
            scan("otpauth://totp/Example:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Example")
            update { _, mng -> mng.confirm_credential = false }
            openPage().performClick()
            idleUntil { authMode() == 4 && loaded()?.baseUrl?.contains("&otp=") == true }
            drainDatabase()
            assertEquals(4, authMode())
        } finally {
            // Restores the default so later tests run under the usual locale.
            Locale.setDefault(locale)
        }
    }
}
