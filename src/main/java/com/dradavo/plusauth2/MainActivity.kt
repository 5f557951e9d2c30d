/*
 * Main screen that prepares the app's Realm-stored state and a paged view of the registered users.
 * onCreate reads or creates the AuthMngDB management record, giving it a terminal_id when it has
 * none, and records whether the device has a secure lock screen. When the lock screen is secure,
 * onCreate also renumbers site_id for users with auth_mode 1 to 4. onResume builds the pager and
 * restores its saved page, and onPause writes the current page back into the same record. Database
 * work runs in coroutines launched on RealmExecutor.coroutineScope, each assigning the shared
 * realm variable, so it finishes after the launching method has returned.
 */
package com.dradavo.plusauth2

import android.app.KeyguardManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2

import io.realm.Realm

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Set by getConnectCount to one more than the number of AuthDB users whose auth_mode is 1 to 4.
 */
var CONNECT_COUNT: Int = 0

/**
 * Replaced on every onCreate with a provider built on a TotpClock bound to the new activity.
 */
var otpProvider: OtpProvider? = null

const val UID = "0000"

var CONNECT_UID: String = "0000"

var SITE_ID: String = "0"

const val SITE_NAME = "siteName"
const val SITE_STATUS = "Status"
const val LABEL_PAGE = "labelText"
const val START_DATETIME = "startDatetime"
const val AUTH_TYPE = "authType"
var authType: Int = 0

/**
 * Standard Java signature algorithm name for RSA signatures over SHA-256 digests.
 */
const val SIGN_ALGORITHM = "SHA256withRSA"

/**
 * The mngKey value every AuthMngDB query in this activity uses to find the management record.
 */
const val MNG_KEY = 1

const val USER_NAME = "userName"

const val OTP_SECRET = "otpSecret"

const val REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1

class MainActivity : AppCompatActivity() {
    private var isDarkMode: Boolean? = null

    /**
     * Mirrors the record's secure_lock flag. It is written from coroutines and stays null until
     * one of them has run.
     */
    private var deviceCredential:Boolean? = null

    /**
     * Mirrors the record's confirm_credential flag. It is set to true when a new management record
     * is created.
     */
    private var apiCredential:Boolean? = null

    private var savedInstanceState: Void? = null

    private var keyguardManager: KeyguardManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent = Intent()

        //TODO Check Dark mode or Bright mode
        when (this.resources.getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                // ダークモード
                isDarkMode = true
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                // ライトモード
                isDarkMode = false
            }
        }

        //DATABASEのIO処理のため、QueryをcoroutinScopeで呼び出し。
        RealmExecutor.coroutineScope.launch {
            Log.i("getConnectCount","onCreate")
            // Written from the coroutine, so the log line just below may still show the previous
            // value.
            CONNECT_COUNT = getConnectCount()
        }
        Logger.info("ConnectCheck","ConnectCount : $CONNECT_COUNT")

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        //UUID check
        //TotpClockインスタンスの生成。
        otpProvider = OtpProvider(TotpClock(this))
        // Loads the management record. If it exists, its flags are copied into the fields and an
        // empty terminal_id is filled in. If it is missing, a fresh record is created.
        RealmExecutor.coroutineScope.launch {
            realm = Realm.getDefaultInstance()
            // terminal_idが未設定の場合はUUIDを採番して保存する。
            val authMng= realm.where(AuthMngDB::class.java).equalTo("mngKey",MNG_KEY).findFirst()
            if (authMng != null){
                deviceCredential = authMng.secure_lock
                apiCredential = authMng.confirm_credential
                Logger.info("UUID-TEST-after",authMng.terminal_id)

                if (authMng.terminal_id.isEmpty()){
                    realm.executeTransaction {
                        // Looks the record up again by its uuid inside the write transaction, then
                        // gives it a new random terminal_id.
                        val find = realm.where(AuthMngDB::class.java).equalTo("uuid",authMng.uuid).findFirst()
                        if (find != null) {
                            val uuid = UUID.randomUUID().toString()
                            find.terminal_id = uuid
                        }

                        realm.copyToRealmOrUpdate(find)
                    }
                }
            } else {
                //管理データが存在しない場合の初期化処理
                val uuid = UUID.randomUUID().toString()
                Logger.info("UUID-TEST-before",uuid)
                realm.executeTransaction {
                    // The second argument is the primary key. It is a separate random UUID from
                    // the terminal_id stored below.
                    val authMngDb = realm.createObject(AuthMngDB::class.java,UUID.randomUUID().toString())
                    authMngDb.mngKey = MNG_KEY
                    // A new record starts on site 1 with confirm_credential set, and apiCredential
                    // is set to match.
                    authMngDb.current_site_id = 1
                    authMngDb.confirm_credential = true
                    authMngDb.terminal_id = uuid
                    apiCredential = true
                    realm.copyToRealmOrUpdate(authMngDb)
                }
            }
            realm.close()
        }

        //Check Secure Lock Setting -- KeyguardManagerの生成。
        keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager

        // isKeyguardSecure is true when a PIN, pattern or password protects the device. That state
        // is stored as secure_lock on the management record.
        if (keyguardManager != null && keyguardManager!!.isKeyguardSecure) {
            RealmExecutor.coroutineScope.launch {
                realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    val authMngDb = realm.where(AuthMngDB::class.java).equalTo("mngKey",MNG_KEY).findFirst()
                    if (authMngDb !== null) {
                        authMngDb.secure_lock = true
                    }

                    deviceCredential = true
                    realm.copyToRealmOrUpdate(authMngDb)
                }
                realm.close()
            }

            Logger.info("DEVICE CREDENTIAL", "Lock Screen - ON")
            Logger.info(
                "DEVICE CREDENTIAL",
                "DeviceCredential : $deviceCredential\n ApiCredential : $apiCredential"
            )
            // android.R.id.content is the activity's root content view, so the Snackbar anchors to
            // the whole screen.
            var messageView =
                findViewById<View>(android.R.id.content)
            var message = getString(R.string.tap_the_screen_to_start_authentication)
            MessageDisplay.showMessageLong(messageView, message)

            RealmExecutor.coroutineScope.launch {
                var siteId = 0
                realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    // 認証モード1〜4のユーザにsite_idを順番に振り直す。
                    val userCheck = realm.where(AuthDB::class.java).between("auth_mode",1,4).findAll()
                    if (userCheck != null) {
                        Logger.info("setPosition","User found.")
                        // Numbers the selected users in result order. For example, three users get
                        // site_id 0, 1 and 2.
                        userCheck.forEachIndexed { index, _ ->
                            userCheck[index]?.site_id = siteId
                            siteId++
                            realm.copyToRealmOrUpdate(userCheck)
                        }
                    } else {
                        Logger.warn("setPosition","User Not found.")
                    }
                }
                realm.close()
            }
        } else {
            // Lock Screen is OFF
            RealmExecutor.coroutineScope.launch{
                realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    val authMngDb = realm.where(AuthMngDB::class.java).equalTo("mngKey",MNG_KEY).findFirst()
                    if (authMngDb !== null) {
                        authMngDb.secure_lock = false
                    }

                    deviceCredential = false
                    realm.copyToRealmOrUpdate(authMngDb)
                }
                realm.close()
            }

            AlertDialog.Builder( this )
                .setTitle("")
                .setMessage(R.string.securelock_off)
                .setPositiveButton("OK") { _, _ ->
                }
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        val pager = findViewById<ViewPager2>(R.id.pager)
        // A new adapter is set on every resume, so the page list is rebuilt from current data.
        pager.adapter = MyPageAdapter2(this)
        RealmExecutor.coroutineScope.launch {
            Logger.info("getConnectCount","onResume")
            val connectCount = getConnectCount()

            realm = Realm.getDefaultInstance()
            val authMngDb = realm.where(AuthMngDB::class.java).equalTo("mngKey",MNG_KEY).findFirst()
            // The saved page is restored only when it is below the connect count. For example,
            // with count 4, index 3 is restored but index 4 is ignored.
            authMngDb?.page_index?.let { index ->
                if (connectCount>index){
                    // setCurrentItem touches the view, so it is switched to the main thread.
                    // Passing false skips the scroll animation.
                    withContext(Dispatchers.Main){
                        pager.setCurrentItem(index,false)
                    }
                }
            }
            realm.close()
        }
    }

    override fun onPause() {
        super.onPause()
        val pager = findViewById<ViewPager2>(R.id.pager)
        RealmExecutor.coroutineScope.launch {
            realm = Realm.getDefaultInstance()
            realm.executeTransaction {
                val authMngDb = realm.where(AuthMngDB::class.java).equalTo("mngKey",MNG_KEY).findFirst()
                if (authMngDb != null) {
                    // Stores the visible page so that onResume can return to it later.
                    authMngDb.page_index = pager.currentItem
                    realm.copyToRealmOrUpdate(authMngDb)
                }
            }
            realm.close()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)

    }

    /**
     * Home finishes the activity but still falls through to super, while Settings opens
     * SettingsActivity and reports the click as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                finish()
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        RealmExecutor.coroutineScope.launch {
            // Closes the shared realm on the executor scope that the other database coroutines
            // also use.
            realm.close()
        }
        super.onDestroy()
    }

    /**
     * Runs the query on RealmExecutor.dispatcher and returns the matching user count plus one. For
     * example, 3 users with auth_mode 1 to 4 give 4.
     */
    private suspend fun getConnectCount():Int{
        val result = withContext(RealmExecutor.dispatcher){
            realm = Realm.getDefaultInstance()
            val query = realm.where(AuthDB::class.java)
                .between("auth_mode",1,4).findAll()
            query.size+1
        }
        Logger.info("GetConnectCount","result : $result")
        return result
    }

    companion object {
        const val EXTRA_MESSAGE = "com.example.myfirstapp.MESSAGE"
    }
}
