/*
 * Copies auth_mode and start_datetime from the AuthDB row matching mSiteId into the caller's refs;
 * with no matching row both refs stay unchanged.
 */
package com.dradavo.plusauth2

import io.realm.Realm

import kotlin.jvm.internal.Ref

@Suppress("UNREACHABLE_CODE")
suspend fun loadAuthMode(mSiteId: Int, authMode: Ref.IntRef, startTime: Ref.ObjectRef<String>){
    setRealm(Realm.getDefaultInstance())
    // 参加状態を取得
    val siteDB = getRealm().where(AuthDB::class.java).equalTo("site_id",mSiteId).findFirst()
    siteDB?.let{
        // 認証モード
        authMode.element = it.auth_mode
    }
    siteDB?.let{
        // 参加日時
        if(it.start_datetime!=null) startTime.element = it.start_datetime
    }
    getRealm().close()
}
