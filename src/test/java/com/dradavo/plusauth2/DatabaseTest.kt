/*
 * Checks the app's Realm-backed storage under Robolectric: migrating a version 2 JSON store,
 * renumbering site ids, naming saved secrets, setting up pager pages and listing accounts for the
 * OTP provider. Each test first lets pending database work finish. It then stores rows through the
 * default Realm instance, drives app code and reads the rows back. A restart is played by calling
 * the Application's onCreate again, which reloads realm-store.json from filesDir. The database
 * executor is then drained, so the renumbering that onCreate queues has finished before any
 * assertion.
 */
package com.dradavo.plusauth2

import androidx.fragment.app.FragmentActivity
import io.realm.Realm
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app get() = RuntimeEnvironment.getApplication() as InitRealm
    /**
     * The JSON file the store is read from on restart and saved to; the migration test writes it
     * by hand and reads it back.
     */
    private val storeFile get() = File(app.filesDir, "realm-store.json")

    private fun rows() = Realm.getDefaultInstance().where(AuthDB::class.java).findAll()
    /**
     * All objects are copied in within a single transaction, so a test's rows are stored together.
     */
    private fun store(vararg objects: io.realm.RealmObject) =
        Realm.getDefaultInstance().executeTransaction { r -> objects.forEach { r.copyToRealm(it) } }
    /** What a restart does: the Application's onCreate reopens the store from filesDir, then renumbers. */
    private fun restart() { app.onCreate(); drainDatabase() }

    @Before
    fun settle() = drainDatabase() // the first onCreate's renumbering must not overwrite what a test stores

    @Test
    fun versionTwoStoreIsMigratedThenSitesRenumbered() {
        fun row(uid: String, mode: Int, site: Int) = JSONObject().put("uid", uid).put("auth_mode", mode).put("site_id", site)
        // A hand-written version 2 store: one management row with no page_index, and five auth
        // rows whose site ids are out of order and whose modes include 0 and 5.
        storeFile.writeText(JSONObject().put("schemaVersion", 2).put("classes", JSONObject()
            .put(AuthMngDB::class.java.name, JSONArray().put(JSONObject().put("uuid", "1").put("mngKey", 1)
                .put("current_site_id", 2).put("terminal_id", "t-1")))
            .put(AuthDB::class.java.name, JSONArray(listOf(row("a", 1, 5), row("x", 0, 9), row("b", 4, 7),
                row("c", 2, 3), row("y", 5, 8))))).toString())
        restart()

        val mng = Realm.getDefaultInstance().where(AuthMngDB::class.java).findAll().single()
        assertEquals(listOf(0, 2, "t-1"), listOf(mng.page_index, mng.current_site_id, mng.terminal_id))
        // Rows a, b and c (modes 1, 4 and 2) get 0, 1 and 2 in stored order, while x (mode 0)
        // keeps 9 and y (mode 5) keeps 8.
        val expected = listOf("a" to 0, "x" to 9, "b" to 1, "c" to 2, "y" to 8) // modes 0 and 5 keep theirs
        assertEquals(expected, rows().map { it.uid to it.site_id })
        val saved = JSONObject(storeFile.readText())
        // The store is expected to be written back at version 3, with page_index 0 added to the
        // management row and the renumbered site ids saved.
        assertEquals(3L, saved.getLong("schemaVersion"))
        val classes = saved.getJSONObject("classes")
        assertEquals(0, classes.getJSONArray(AuthMngDB::class.java.name).getJSONObject(0).getInt("page_index"))
        val savedAuth = classes.getJSONArray(AuthDB::class.java.name)
        assertEquals(expected, (0 until savedAuth.length()).map { savedAuth.getJSONObject(it).let { o -> o.getString("uid") to o.getInt("site_id") } })
    }

    @Test
    fun savedSecretTakesNextFreeNameAndSurvivesRestart() {
        store(AuthDB(auth_mode = 2, site_name = "Site", user_name = "bob", site_id = 0),
            AuthDB(auth_mode = 2, site_name = "Site", user_name = "bob(1)", site_id = 1),
            AuthDB(auth_mode = 2, site_name = "Other", user_name = "bob(2)", site_id = 2))
        val name = Ref.ObjectRef<String>().apply { element = "bob" }
        // Site and name are passed by reference, and the call may rewrite name. Under Site, bob
        // and bob(1) are already taken, so the next free name is bob(2).
        runSaveSecret(Ref.ObjectRef<String>().apply { element = "Site" }, name, "GEZDGNBVGY3TQOJQ",
            Ref.ObjectRef<OtpProvider.OtpType>().apply { element = OtpProvider.OtpType.HOTP }, Ref.IntRef().apply { element = 5 })
        assertEquals("bob(2)", name.element) // "bob(2)" under another issuer does not count

        restart()
        val saved = rows().single { it.site_name == "Site" && it.user_name == "bob(2)" }
        // The test expects auth_mode 2, site id 3 (the next one after 0 to 2), the secret as
        // given, auth_type 2 for HOTP and counter 5.
        assertEquals(listOf(2, 3, "GEZDGNBVGY3TQOJQ", 2, 5),
            listOf(saved.auth_mode, saved.site_id, saved.otp_secret, saved.auth_type, saved.hotp_counter))
    }

    @Test
    fun unsetPageOffersNextFreeSiteIdAndPositionIsRecorded() {
        store(AuthMngDB(), AuthDB(auth_mode = 2, site_name = "S0", site_id = 0), AuthDB(auth_mode = 0, site_id = 4))
        val adapter = MyPageAdapter2(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())

        val page0 = adapter.createFragment(0).arguments!!
        assertEquals(listOf("0", "S0", "Start"), listOf(page0.getString(SITE_ID), page0.getString("siteName"), page0.getString("Status")))
        val page1 = adapter.createFragment(1).arguments!!
        // Page 1 is expected to be unset and to offer site id 5, one more than the highest stored
        // id, 4, even though that id belongs to a mode 0 row.
        assertEquals(listOf("5", "Unset"), listOf(page1.getString(SITE_ID), page1.getString("Status")))
        // The page position is expected in current_site_id only after queued database work has
        // run, so the executor is drained before the check.
        drainDatabase()
        assertEquals(1, Realm.getDefaultInstance().where(AuthMngDB::class.java).findFirst()!!.current_site_id)
    }

    @Test
    fun enumerateAccountsListsOnlyTotpAndHotp() {
        store(*(0..3).map { AuthDB(user_name = "u$it", site_name = "S", otp_secret = "K$it", auth_type = it) }.toTypedArray())
        // The four rows get auth_type 0 to 3; only types 1 and 2 are expected in the listing, in
        // stored order.
        assertEquals(listOf("u1:K1", "u2:K2"), OtpProvider(null).enumerateAccounts().map { "${it.name}:${it.secret}" })
    }
}
