/*
 * Shows the stored connection entries as a list under a toolbar with a settings menu. onCreate
 * attaches an empty adapter to the ListView at once. A coroutine then reads every AuthDB record
 * from Realm and adds one ListItem per record on the main thread. Pressing the toolbar's home item
 * ends the activity.
 */
package com.dradavo.plusauth2

import android.content.ContentValues.TAG
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.realm.Realm
import io.realm.kotlin.where
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserListActivity : AppCompatActivity() , AdapterView.OnItemClickListener {
    private lateinit var arrayAdapter: ListArrayAdapter
    /**
     * Starts at 0 and is read and written only through getPosition and setPosition.
     */
    private var tappedPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)
        initToolbar()

        val adapter = ListArrayAdapter(this, 0)

        // The list is attached below without waiting for this coroutine, so rows can appear after
        // the screen is first shown.
        RealmExecutor.coroutineScope.launch {
            var i = 0

            /**
             * Realmから接続先リストをListItemデータにして読み込む
             */
            Realm.getDefaultInstance().let {
                setRealm(it)
                val result = getRealm().where<AuthDB>().findAll()
                // The results are copied to an array before the loop, and i is used only in the
                // log line.
                result.toTypedArray().apply {
                    forEach {
                        Logger.verbose(TAG,"i :$i  ListItems Count: :$size 接続先${it.site_id} ${it.site_name} [${it.user_name}]")
                        val listItem = ListItem(it.site_name, it.user_name, it.site_id.toString())
                        // The adapter is changed on the main thread, where the ListView reads it.
                        withContext(Dispatchers.Main) { adapter.add(listItem) }
                        i++
                    }
                }
            }
            // Closes the instance returned by getRealm after every record has been read.
            getRealm().close()
        }

        arrayAdapter = adapter

        val listview = findViewById<ListView>(R.id.edit_connection_listview)
        // The safe calls mean no adapter or listener is set if the layout has no view with this
        // id.
        listview?.adapter = arrayAdapter
        listview?.onItemClickListener = this
    }

    private fun getPosition():Int{
        return this.tappedPosition
    }
    private fun setPosition(position :Int){
        this.tappedPosition=position
    }
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    private fun initToolbar(){
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem):Boolean{
        when (item.itemId) {
            // Finishes the activity on the home button, but the event still goes to the
            // superclass, and its result is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
