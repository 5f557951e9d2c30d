/*
 * Defines a Realm-persisted record of app-wide state such as the current site, lock flags,
 * connection count and page index.
 */
package com.dradavo.plusauth2

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * The primary key defaults to "1", so instances built without an explicit uuid all share one key
 * value.
 */
@RealmClass
open class AuthMngDB(
        @PrimaryKey open var uuid: String = "1",
        open var mngKey: Int = 1,
        open var current_site_id: Int = 0,
        open var confirm_credential: Boolean = true,
        open var secure_lock: Boolean = true,
        open var connection_count: Int = 0,
        open var terminal_id: String = "",
        open var page_index: Int = 0
) : RealmObject()
