/*
 * Upgrades the Realm schema to the version in VERSION. For any stored version of 2 or lower it
 * adds an Int field page_index to AuthMngDB and sets it to 0 on every existing object. Field names
 * of AuthDB and AuthMngDB are logged before and after the step, so the schema change shows up in
 * the log.
 */
package com.dradavo.plusauth2

import io.realm.DynamicRealm
import io.realm.RealmMigration
import io.realm.RealmObjectSchema

class DBMigration : RealmMigration {
    companion object {
        /**
         * Passed as schemaVersion in InitRealm's configuration; Realm calls migrate only when the
         * stored version is lower than this.
         */
        const val VERSION = 3L
    }
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        // Raised to 3 once the step runs; it is only logged at the end.
        var version = oldVersion

        // Null when the stored file has no such class, so the step below skips that class.
        val authDB: RealmObjectSchema? = schema.get("AuthDB")
        val authMngDB: RealmObjectSchema? = schema.get("AuthMngDB")
        Logger.info("DBMigration", "AuthDb_OldSchema:" + authDB?.fieldNames)
        Logger.info("DBMigration", "AuthMngD_bOldSchema:" + authMngDB?.fieldNames)
        Logger.debug("DBMigration", "oldVersion:" + oldVersion)
        Logger.debug("DBMigration", "newVersion:" + newVersion)

        // Migration to version 3
        if (version <= 2) {
            // AuthMngDB
            // page_index フィールドを追加（初期値 0）
            if (authMngDB != null) {
                // addField fails on a name that already exists, so this check lets the step pass
                // over a file that already has the column.
                if (!authMngDB.hasField("page_index")) {
                    // transform visits every existing AuthMngDB object, so old rows get page_index
                    // 0 and not an unset value.
                    authMngDB.addField("page_index", Int::class.java)
                        .transform {obj ->
                            obj.set("page_index", 0)
                        }
                }
            }
            Logger.debug("DBMigration", "Migration:0~2→3")
            version = 3
        }
        // Migration to version 3 finished

        val authDB_new: RealmObjectSchema? = schema.get("AuthDB")
        Logger.info("DBMigration", "AuthDb_NewSchema:" + authDB_new?.fieldNames)

        val AuthMngDB_new: RealmObjectSchema? = schema.get("AuthMngDB")
        Logger.info("DBMigration", "AuthMngDb_NewSchema:" + AuthMngDB_new?.fieldNames)

        Logger.debug("DBMigration", "Version:" + version)


    }
}
