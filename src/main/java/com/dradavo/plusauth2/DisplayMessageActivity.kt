/*
 * Debug screen that shows the string passed in the launching intent and a text dump of the Realm
 * data. A coroutine on RealmExecutor's scope reads every AuthDB record into one string, then the
 * first AuthMngDB record's current_site_id. It switches to the main dispatcher to put the result
 * in the DBMessage view. The toolbar acts as the action bar, and its home button closes the
 * screen.
 */
package com.dradavo.plusauth2

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.realm.Realm
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DisplayMessageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_message)
        val DBMessageText = findViewById<TextView>(R.id.DBMessage)
        // ツールバーをアクションバーとして使用
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Get the Intent that started this activity and extract the string
        val message = intent.getStringExtra(MainActivity.EXTRA_MESSAGE)

        // Capture the layout's TextView and set the string as its text
        findViewById<TextView>(R.id.textView).apply {
            text = message
        }

        // Built up inside the coroutine and shown only once, after both queries finish.
        var messagetext: String = ""
        var currentid = 0
        RealmExecutor.coroutineScope.launch {
            // Writes the shared top-level realm variable also used by InitRealm, not a local one.
            realm = Realm.getDefaultInstance()
            val realmResults = realm.where<AuthDB>().findAll()
            // iterate through the values
            realmResults.forEach {
                val site_id = it.site_id
                val site_name = it.site_name
                val user_name = it.user_name
                val auth_mode = it.auth_mode
                val userd = it.userd

                // Each record adds five lines; two records give ten lines before the Current Site
                // ID line.
                messagetext += "site_id = $site_id \n"
                messagetext += "site_name = $site_name \n"
                messagetext += "user_name = $user_name \n"
                messagetext += "auth_mode =$auth_mode \n"
                messagetext += "userd =$userd \n"
            }
            realm.close()
            // A fresh instance is opened after the close above, because queries on a closed
            // instance fail.
            realm = Realm.getDefaultInstance()
            val CurrentAuthMng  = realm.where<AuthMngDB>().findFirst()
            // Falls back to 0 when no AuthMngDB record is found.
            currentid = CurrentAuthMng?.current_site_id ?: 0
            messagetext += "Current Site ID:$currentid \n"

            realm.close()
            // Views may only be changed on the main thread, hence the switch before setting the
            // text.
            withContext(Dispatchers.Main) {
                DBMessageText.text = messagetext
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // メニュー ファイルをインフレートし、それをツールバーに追加
        menuInflater.inflate(R.menu.menu_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Only the home button is handled; other items go to the superclass below.
                finish() // ツールバーの [戻る] ボタンをタップすると画面を閉じる
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
