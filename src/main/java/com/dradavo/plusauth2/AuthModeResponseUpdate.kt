/*
 * Sets auth_mode to 1 and stores the given start time as a string on the matching site row, in one
 * Realm transaction.
 */
package com.dradavo.plusauth2

import io.realm.Realm

import kotlin.jvm.internal.Ref

fun authModeResponseUpdate(
    intSiteId: Ref.IntRef,
    start_date_time: Ref.ObjectRef<CharSequence>
) {
    // get DB instance
    realm = Realm.getDefaultInstance()

    realm.executeTransaction() {
        val siteDB = realm.where(
            AuthDB::class.java
        ).equalTo("site_id", intSiteId.element)
            .findFirst()
        siteDB?.auth_mode = 1
        siteDB?.start_datetime = start_date_time.element.toString()
        // If no row matches, nothing is written.
        if (siteDB != null) realm.copyToRealmOrUpdate(siteDB)
    }
    realm.close()
}
