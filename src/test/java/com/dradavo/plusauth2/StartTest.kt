/*
 * Checks the first start of the app. The splash is expected to hand over to MainActivity within
 * one second of looper time, and the first page to show an unset site. A management row is
 * expected with a UUID terminal id and secure_lock set from the keyguard state. Each test sets the
 * keyguard state through Robolectric's shadow before any activity is built.
 */
package com.dradavo.plusauth2

import android.app.KeyguardManager
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.snackbar.Snackbar
import io.realm.Realm
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun setKeyguardSecure(secure: Boolean) {
        val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)!!
        shadowOf(keyguard).setIsKeyguardSecure(secure)
    }

    /**
     * Looks the management row up by mngKey 1; the result is null until the app has created that
     * row.
     */
    private fun managementRow(): AuthMngDB? = Realm.getDefaultInstance().where(AuthMngDB::class.java).equalTo("mngKey", 1).findFirst()

    @Test
    fun splashOpensMainActivityWhoseFirstPageIsUnset() {
        setKeyguardSecure(true)
        val splash = Robolectric.buildActivity(DelaySplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        drainDatabase()
        layOut(main.window.decorView)
        idleUntil { main.findViewById<TextView>(R.id.textView_fragment) != null }
        assertEquals("認証 1", main.findViewById<TextView>(R.id.textView_fragment).text.toString())
        assertEquals("未登録", main.findViewById<TextView>(R.id.TextView_sitename).text.toString())
        assertEquals("Unset", main.findViewById<TextView>(R.id.button3).text.toString())

        val row = managementRow()!!
        // fromString throws unless terminal_id parses as a UUID, so the call itself is the
        // assertion.
        UUID.fromString(row.terminal_id)
        assertTrue(row.secure_lock)
        // The snackbar is searched for from the root view rather than the content view, so it is
        // found wherever in the window it is attached.
        assertEquals(main.getString(R.string.tap_the_screen_to_start_authentication),
            (main.findViewById<android.view.View>(android.R.id.content).rootView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text))?.text?.toString())
    }

    @Test
    fun withoutSecureLockTheSettingIsStoredOffAndTheDialogShown() {
        setKeyguardSecure(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drainDatabase()
        // The second drain runs any database work that was queued while the first drain was
        // running.
        drainDatabase()
        assertEquals(false, managementRow()!!.secure_lock)
        // Robolectric keeps the last dialog shown; without a secure lock, that dialog is expected
        // to be an AlertDialog that is still showing.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertNotNull(main)
    }
}
