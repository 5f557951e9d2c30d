/*
 * Sets auth_mode to 2 and start_datetime to the given text for the row matching intSiteId, running
 * synchronously on the caller's thread; a missing row leaves the database unchanged.
 */
package com.dradavo.plusauth2

import io.realm.Realm

import kotlin.jvm.internal.Ref

/**
 *  auth_mode を 2 にし、認証開始日時を更新する
 */
fun resetTotpAuthenticationTransaction(intSiteId: Ref.IntRef, startDateTime: CharSequence ) {
    realm = Realm.getDefaultInstance()
    realm.executeTransaction {
        val db = realm.where(AuthDB::class.java)
            .equalTo("site_id", intSiteId.element)
            .findFirst()
        // モード「2」へ遷移させる
        db?.auth_mode = 2
        db?.start_datetime = startDateTime.toString()   // 認証開始日時
        if (db != null) realm.copyToRealmOrUpdate(db)
    }
    realm.close()
}
