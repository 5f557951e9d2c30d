/*
 * Sets auth_mode to 2 on the AuthDB row matching mSiteId within a single Realm transaction; a
 * missing row leaves the database unchanged.
 */
package com.dradavo.plusauth2

import io.realm.Realm

@Suppress("UNREACHABLE_CODE")
suspend fun resetSiteJob(mSiteId: Int){
    setRealm(Realm.getDefaultInstance())
    getRealm().executeTransaction {
        val siteDB = getRealm().where(AuthDB::class.java).equalTo("site_id",mSiteId).findFirst()
        siteDB?.auth_mode = 2
        if (siteDB != null) getRealm().copyToRealmOrUpdate(siteDB)
    }
    getRealm().close()
}
