/*
 * Sets auth_mode to 3 on the site row matching the given id, in one transaction on the default
 * Realm, then closes it.
 */
package com.dradavo.plusauth2

import io.realm.Realm

import kotlin.jvm.internal.Ref

fun authModeFailureUpdate(intSiteId: Ref.IntRef) {
    // get DB instance
    realm = Realm.getDefaultInstance()

    realm.executeTransaction() {
        val siteDB = realm.where(
            AuthDB::class.java
        ).equalTo("site_id", intSiteId.element).findFirst()
        siteDB?.auth_mode = 3
        if (siteDB != null) realm.copyToRealmOrUpdate(siteDB)
    }
    realm.close()
}
