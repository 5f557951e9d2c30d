/*
 * Opens the default Realm through setRealm, changes at most one AuthDB record in a transaction,
 * then closes that instance; a site_id with no record leaves the database unchanged.
 */
package com.dradavo.plusauth2

import io.realm.Realm

import kotlin.jvm.internal.Ref

@Suppress("UNREACHABLE_CODE")
suspend fun resetSiteStatus(siteId: Ref.IntRef) {
    setRealm(Realm.getDefaultInstance())
    // Inside one transaction, auth_mode becomes 2 for the record matching siteId.element.
    getRealm().executeTransaction {
        val siteDB = getRealm().where(AuthDB::class.java)
            .equalTo("site_id", siteId.element)
            .findFirst()
        siteDB?.auth_mode = 2
        if (siteDB != null) getRealm().copyToRealmOrUpdate(siteDB)
    }
    getRealm().close()
}
