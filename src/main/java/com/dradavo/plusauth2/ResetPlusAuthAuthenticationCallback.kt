/*
 * Handles the reply to a PLUS-AUTH reset request. An HTTP status from 200 to 299 sets auth_mode to
 * 2 for the row matching intSiteId, in a coroutine on RealmExecutor.coroutineScope. Any other
 * status only logs and returns. The status and body are logged for every response, including
 * errors.
 */
package com.dradavo.plusauth2

import android.os.Handler

import io.realm.Realm

import java.io.IOException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 *  PLUS-AUTH認証リセット処理用コールバック
 **/
class ResetPlusAuthAuthenticationCallback(private val tag: String, private val intSiteId: Ref.IntRef, private val handler: Handler, private val fragment: MyFragment) :
    Callback {

    /**
     * On network failure, as on an HTTP error status, auth_mode is left as it was.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.error(tag, "Request Error! okhttp3_request_IOException", e)
    }

    override fun onResponse(call: Call, response: Response) {
        val responseCode = response.code
        // Read before the status check so error bodies are logged too; the body can be consumed
        // only once.
        val responseBody1 = response.body.string()
        Logger.info(tag, "responseCode : $responseCode")
        Logger.info(tag, "responseBody : $responseBody1")
        // isSuccessful covers codes 200 to 299 only; a redirect or error code leaves auth_mode as
        // it was.
        if (!response.isSuccessful) {
            Logger.warn(tag, "Request Error! responseCode : $responseCode")
            return
        }
        Logger.info(tag, "request OK")
        Logger.info(tag, "site_id[" + intSiteId.element + "]  set auth_mode=[2]")
        //  status を 2 へ更新
        RealmExecutor.coroutineScope.launch {
            realm = Realm.getDefaultInstance()
            try {
                realm.executeTransaction {
                    val db = realm.where(AuthDB::class.java)
                        .equalTo("site_id", intSiteId.element)
                        .findFirst()
                    // モード「2」へ遷移させる
                    db?.auth_mode = 2
                    // No matching row means nothing is written.
                    if (db != null) realm.copyToRealmOrUpdate(db)
                }
            } finally {
                realm.close()
            }
        }
        handler.post(Runnable {
            fragment.context
        })
    }
}
