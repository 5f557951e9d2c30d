/*
 * Sets auth_mode to 3 for the row matching intSiteId synchronously on the calling thread, closing
 * the Realm instance in finally even if the transaction throws; without a matching row nothing
 * changes.
 */
package com.dradavo.plusauth2

import io.realm.Realm

import kotlin.jvm.internal.Ref

/**
 *   PLUS_AUTH の認証モード（auth_mode）を 「 3 」に更新する処理
 *         - 属性 auth_mode を　3 へセットする
 */
fun plusAuthSetAuthModeThree(intSiteId: Ref.IntRef) {
    realm = Realm.getDefaultInstance()
    try {
        realm.executeTransaction {
            val db = realm.where(AuthDB::class.java)
                .equalTo("site_id", intSiteId.element)
                .findFirst()
            db?.auth_mode = 3
            if (db != null) realm.copyToRealmOrUpdate(db)
        }
    } finally {
        realm.close()
    }
}
