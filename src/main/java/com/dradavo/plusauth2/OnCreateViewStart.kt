/*
 * Inside one Realm transaction, sets auth_mode to 2 on the AuthDB row whose site_id equals
 * siteId's current value; nothing is written when no row matches.
 */
package com.dradavo.plusauth2

import io.realm.Realm

import kotlin.jvm.internal.Ref

@Suppress("UNREACHABLE_CODE")
suspend fun onCreateViewStart(siteId: Ref.IntRef) {
    setRealm(Realm.getDefaultInstance())
    getRealm().executeTransaction {
        val siteDB = getRealm().where(AuthDB::class.java)
            .equalTo("site_id", siteId.element)
            .findFirst()
        siteDB?.auth_mode = 2
        if (siteDB != null) getRealm().copyToRealmOrUpdate(siteDB)
    }
    getRealm().close()
}
