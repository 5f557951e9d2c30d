/*
 * Drives the settings screen, the connection list, the database dump screen and the time
 * adjustment through Robolectric activities. openSettings, click and texts give the tests the
 * preference fragment and the text of any view tree. addConnections seeds AuthDB rows plus a
 * management row. timeServer serves a local HTTP Date header that NetworkTimeProvider can be
 * pointed at. The time test swaps the global otpProvider and NetworkTimeProvider.timeSourceUrl and
 * restores both in finally, because they outlive the test. Work on the database and network
 * threads is awaited by draining the executor or by polling with idleUntil.
 */
package com.dradavo.plusauth2

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceCategory
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.realm.Realm
import java.net.ServerSocket
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    private fun openSettings(): Pair<SettingsActivity, SimplePreferenceFragment> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The fragment is added by a pending transaction; running it now lets findFragmentById
        // return it.
        activity.fragmentManager.executePendingTransactions()
        return activity to activity.fragmentManager.findFragmentById(R.id.fragment_container) as SimplePreferenceFragment
    }

    /**
     * Calls the fragment's click handler directly with the preference looked up by key, as a tap
     * on that row would.
     */
    private fun click(fragment: SimplePreferenceFragment, key: String) =
        fragment.onPreferenceTreeClick(fragment.preferenceScreen, fragment.findPreference(key))

    /**
     * Walks the tree depth first and collects the text of every TextView with the given id, in
     * child order. A tree with no match gives an empty list.
     */
    private fun texts(v: View, id: Int): List<String> = when {
        v.id == id && v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), id) }
        else -> emptyList()
    }

    /**
     * Row i gets primary key uid plus i, site_id i and auth_mode 2, with userd equal to the user
     * name. The management row points at site 1, so the default two sites get ids 0 and 1.
     */
    private fun addConnections(sites: List<Pair<String, String>> = listOf("SiteA" to "userA", "SiteB" to "userB")) {
        drainDatabase()
        Realm.getDefaultInstance().executeTransaction { r ->
            sites.forEachIndexed { i, (site, user) ->
                r.createObject(AuthDB::class.java, "uid$i").apply {
                    auth_mode = 2; site_id = i; site_name = site; user_name = user; userd = user
                }
            }
            r.createObject(AuthMngDB::class.java, "1").current_site_id = 1
        }
    }

    /** Answers every request with a Date header [minutes] ahead of now; the JDK HttpServer overwrites Date. */
    private fun timeServer(minutes: Long): ServerSocket {
        // Port 0 lets the system pick a free port, which the tests read back through localPort;
        // the socket is bound to 127.0.0.1.
        val server = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            while (true) {
                // Closing the server socket makes accept throw, and that ends the loop and the
                // thread.
                val s = try { server.accept() } catch (e: Exception) { break }
                s.use {
                    val reader = it.getInputStream().bufferedReader()
                    // Skips the request line and the headers up to the first blank line; a request
                    // body is never read.
                    while (!reader.readLine().isNullOrEmpty()) {}
                    // With minutes set to 5, every reply carries a time 5 minutes ahead of the
                    // local clock, in RFC 1123 form.
                    val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(minutes))
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nDate: $date\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        return server
    }

    @Test
    fun settingsListsEightItemsAndOpensTheirScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // The menu item is only checked to start SettingsActivity; the test then builds that
        // activity itself through openSettings.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val (activity, fragment) = openSettings()
        val screen = fragment.preferenceScreen
        // Keys are read category by category, so the list follows the order shown on screen.
        val keys = (0 until screen.preferenceCount).flatMap { c ->
            val category = screen.getPreference(c) as PreferenceCategory
            (0 until category.preferenceCount).map { category.getPreference(it).key }
        }
        assertEquals(listOf("preference_add_connection", "preference_edit_connection", "preference_adjust_otp_time",
            "preference_userguide", "preference_contact", "preference_privacy", "preference_terms", "preference_copyright"), keys)

        click(fragment, "preference_add_connection")
        assertEquals(BarcodeController::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(fragment, "preference_edit_connection")
        assertEquals(UserListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(fragment, "preference_userguide")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(activity.getString(R.string.preference_userguide_url), view.dataString)
    }

    @Test
    fun adjustOtpTimeCorrectsOnceThenReportsCorrectAndKeepsItWhenTheServerIsDown() {
        val savedUrl = NetworkTimeProvider.timeSourceUrl
        val savedProvider = otpProvider
        val server = timeServer(5)
        try {
            val (activity, fragment) = openSettings()
            val clock = TotpClock(activity)
            otpProvider = OtpProvider(clock)
            NetworkTimeProvider.timeSourceUrl = "http://127.0.0.1:${server.localPort}/"
            val decor = activity.window.decorView

            click(fragment, "preference_adjust_otp_time")
            // The sync runs off the main thread, so the snackbar text is polled for. The
            // correction is then expected to equal the server's 5 minute lead.
            idleUntil { activity.getString(R.string.timesync_corrected) in texts(decor, com.google.android.material.R.id.snackbar_text) }
            assertEquals(5, clock.timeCorrectionMinutes)

            click(fragment, "preference_adjust_otp_time")
            // A second sync against the same lead is expected to report the clock as already
            // correct and leave the correction unchanged.
            idleUntil { activity.getString(R.string.timesync_already_correct) in texts(decor, com.google.android.material.R.id.snackbar_text) }
            assertEquals(5, clock.timeCorrectionMinutes)

            server.close()
            click(fragment, "preference_adjust_otp_time")
            // With the server closed, the failure shows only as an error logged under
            // syncClockForOtp, and the stored correction is expected to stay at 5.
            idleUntil { ShadowLog.getLogsForTag("syncClockForOtp").any { it.type == Log.ERROR } }
            assertEquals(5, clock.timeCorrectionMinutes)
        } finally {
            // Closing an already closed ServerSocket has no effect, so this close also covers a
            // test that failed before the earlier one.
            server.close()
            NetworkTimeProvider.timeSourceUrl = savedUrl
            otpProvider = savedProvider
        }
    }

    private fun rows(activity: Activity): List<String> {
        // The ListView creates its row children only during layout, so the tree is laid out before
        // the titles are read.
        layOut(activity.window.decorView)
        return texts(activity.findViewById<ListView>(R.id.edit_connection_listview), R.id.item_title)
    }

    private fun pressDelete(activity: Activity, button: Int, row: Int = 0) {
        // Taps the delete button of the given visible row, then the chosen button of the dialog
        // that opens.
        activity.findViewById<ListView>(R.id.edit_connection_listview).getChildAt(row)
            .findViewById<View>(R.id.delete_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog delivers the click through the main looper
        drainDatabase()
    }

    @Test
    fun connectionListDeletesTheTappedRowsOnOkAndKeepsOnCancel() {
        addConnections(listOf("SiteA" to "userA", "SiteB" to "userB", "SiteC" to "userC"))
        val activity = Robolectric.buildActivity(UserListActivity::class.java).setup().get()
        idleUntil { rows(activity).size == 3 }
        assertEquals(listOf("SiteA", "SiteB", "SiteC"), rows(activity))

        pressDelete(activity, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("SiteA", "SiteB", "SiteC"), rows(activity))
        assertEquals(3, Realm.getDefaultInstance().where(AuthDB::class.java).findAll().size)

        pressDelete(activity, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("SiteB", "SiteC"), rows(activity))
        pressDelete(activity, DialogInterface.BUTTON_POSITIVE, row = 1) // the last row: its site_id was renumbered
        assertEquals(listOf("SiteB"), rows(activity))
        val left = Realm.getDefaultInstance().where(AuthDB::class.java).findAll()
        // SiteB started with site id 1 and is expected to end with 0 once both other rows are
        // deleted.
        assertEquals(listOf("SiteB" to 0), left.map { it.site_name to it.site_id })
    }

    @Test
    fun dumpListsBothRowsAndTheCurrentSiteId() {
        addConnections()
        val activity = Robolectric.buildActivity(DisplayMessageActivity::class.java).setup().get()
        // The dump text is written only after database work has run, so the executor is drained
        // before reading it.
        drainDatabase()
        val text = activity.findViewById<TextView>(R.id.DBMessage).text.toString()
        assertTrue(text, text.contains("site_name = SiteA") && text.contains("user_name = userB"))
        // The trailing space keeps site_id = 1 from matching a longer id, and Current Site ID:1
        // reflects the management row set in addConnections.
        assertTrue(text, text.contains("site_id = 1 ") && text.contains("Current Site ID:1"))
    }
}
