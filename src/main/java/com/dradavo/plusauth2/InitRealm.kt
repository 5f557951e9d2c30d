/*
 * Application subclass that prepares Realm when the process starts. migrate() builds a
 * configuration with DBMigration.VERSION and DBMigration and opens an instance, which runs the
 * migration if needed. It then makes that configuration the default. Afterwards a coroutine
 * renumbers site_id on AuthDB records whose auth_mode is 1 to 4.
 */
package com.dradavo.plusauth2

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.kotlin.where
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InitRealm : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialize Realm. Should only be done once when the application starts.
        migrate()
        RealmExecutor.coroutineScope.launch {
            initRealm()
        }
    }
    private fun migrate() {
        Realm.init(baseContext)
        val config = RealmConfiguration
            .Builder()
            .schemaVersion(DBMigration.VERSION)
            .migration(DBMigration())
            .build()
        // Opening with this config is what makes Realm run the migration.
        realm = Realm.getInstance(config)
        Realm.setDefaultConfiguration(config)
    }

    // auth_mode が 1〜4 のレコードに連番の site_id を振り直す
    private suspend fun initRealm() {
        val dispatcher = RealmExecutor.dispatcher
        withContext(dispatcher) {
            var site_id = 0
            realm = Realm.getDefaultInstance()
            realm.executeTransaction {
                // between is inclusive, so auth_mode values 1, 2, 3 and 4 all match.
                val users = realm.where<AuthDB>().between("auth_mode", 1, 4).findAll()
                if (users == null) {
                    Logger.warn("setPosition", "User Not found.")
                } else {
                    Logger.info("setPosition", "User found.")
                    users.forEachIndexed { num, data ->
                        val db: AuthDB? = users[num]
                        if (db != null) {
                            // Numbers follow result order, so three matches get site_id 0, 1 and
                            // 2.
                            db.site_id = site_id
                        }
                        site_id++
                        realm.copyToRealmOrUpdate(users)
                    }
                }
            }
            realm.close()
        }
    }
}
