/*
 * Switches the AuthDB record with the given site_id to auth_mode 4 and stores its TOTP start time
 * in one transaction, closing the Realm afterwards even on failure.
 */
package com.dradavo.plusauth2

import io.realm.Realm
import io.realm.kotlin.where

/**
 * TOTP認証情報の更新
 */
fun updateTotpAuthentication(siteId:Int, startDateTime: CharSequence) {
    // Realmデータベースのデフォルトインスタンスを取得
    setRealm(Realm.getDefaultInstance())

    // 対象サイトのレコードを取得する
    try {
        getRealm().executeTransaction {
            val baseRecord = getRealm()
                .where<AuthDB>()
                .equalTo("site_id", siteId)
                .findFirst()

            baseRecord?.auth_mode = 4
            baseRecord?.start_datetime = startDateTime.toString()

            // An unknown site id leaves the database unchanged.
            if (baseRecord != null) getRealm().copyToRealmOrUpdate(baseRecord)
        }
    } finally {
        getRealm().close()
    }
}
