/*
 * Handles the reply to a PLUS-AUTH authentication request. onResponse reads the body once and
 * needs the fragment's public key and a passing signature check. It then parses the JSON and
 * branches on RTN: 0 stores auth_mode 1 and a computed date-time for the row matching intSiteId,
 * while any other value, or any thrown exception, stores auth_mode 3. Database writes run as
 * coroutines on RealmExecutor.coroutineScope, so onResponse can return before they finish. A
 * network failure only sets the fragment flag and logs, leaving auth_mode unchanged.
 */
package com.dradavo.plusauth2

import android.os.Handler
import android.text.format.DateFormat

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser

import io.realm.Realm

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 *  PLUS-AUTH認証処理用コールバック
 **/
class PlusAuthAuthenticationCallback(private val fragment: MyFragment, private val resPass: String, private val secPass: String?, private val intSiteId: Ref.IntRef, private val handler: Handler) :
    Callback {

    /*  通信エラー  */
    override fun onFailure(call: Call, e: IOException) {
        // This is the only place the flag is set; onResponse never touches it.
        fragment.isCommunicationRunnable = true
        Logger.error("pAuthRequest", "Error! okhttp3_request_IOException2", e)
    }

    override fun onResponse(call: Call, response: Response) {
        val responseCode = response.code
        // The body can be read only once, so it is kept for both logging and the JSON parse below.
        val responseBody1 = response.body.string()
        Logger.info("pAuthResponse", "responseCode : $responseCode")
        Logger.info("pAuthResponse", "responseBody : $responseBody1")

        val key = fragment.mPublicKey

        try {
            if (key == null) throw Exception()     // keyが無い場合は強制的に例外発生させる

            // 署名認証
            val verify = fragment.verify(key, resPass, secPass.toString())
            // Verification uses the constructor's resPass and secPass, not the response body; a
            // null secPass reaches verify as the text "null" through toString.
            Logger.info("SignVerify", "verify : $verify")
            if (!verify) throw Exception()     // 署名が一致しない場合は強制的に例外発生させる

            // Malformed JSON throws here and lands in the catch block, which stores auth_mode 3.
            val result = Parser().parse(ByteArrayInputStream(responseBody1.toByteArray())) as JsonObject
            // A missing RTN makes the cast of null to Int throw, so it is also treated as a
            // failure.
            val rtn = result.int("RTN") as Int
            Logger.info("onResponse", "RTN : $rtn")
            if (rtn == 0) {            // RTN:0=認証成功
                // JSONでのデータ処理
                Logger.info("onResponse", "request OK : $responseBody1")
                val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
                val period = result.int("PERIOD")
                if (period != null) {                 // 有効期間を秒にして前倒し
                    // Example: PERIOD 3600 moves the clock 3000 seconds ahead, so the stored time
                    // is 50 minutes after now; with no PERIOD the current time is stored.
                    cal.add(Calendar.SECOND, period - 600)
                }
                val dt = cal.time
                // HH gives a 24-hour clock; the CharSequence result is turned into a String when
                // written.
                val startDateTime = DateFormat.format("yyyy/MM/dd HH:mm:ss", dt)

                // P-Plus Auth用の設定を更新
                Logger.info("ContentValues", "site_id[" + intSiteId.element + "]  set auth_mode=[1]")  // PlusAuthモード

                // Launched rather than run inline, so the write may happen after onResponse
                // returns; the query, change and write share one transaction.
                RealmExecutor.coroutineScope.launch {  //非同期処理-realm
                    realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        val db = realm.where(AuthDB::class.java)
                            .equalTo("site_id", intSiteId.element)
                            .findFirst()
                        // Without a row for site_id, db is null and the transaction changes
                        // nothing.
                        db?.auth_mode = 1
                        db?.start_datetime = startDateTime.toString()
                        if (db != null) realm.copyToRealmOrUpdate(db)
                    }
                    realm.close()
                }

                handler.post(Runnable {
                    fragment.context
                })
                // Returning here keeps the success path from falling through to the auth_mode 3
                // write below.
                return
            }   // if (rtn == 0) {

            // Reached for any RTN other than 0 after the key and signature checks passed.
            Logger.info("onResponse", "request error : $responseBody1\nuid : $CONNECT_UID")
            //  status を 3 へ更新
            RealmExecutor.coroutineScope.launch {  //非同期処理-realm
                realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    val db = realm.where(AuthDB::class.java)
                        .equalTo("site_id", intSiteId.element)
                        .findFirst()
                    db?.auth_mode = 3
                    if (db != null) realm.copyToRealmOrUpdate(db)
                }
                realm.close()
            }
        } catch (e: Exception) {
            // Reached when the key is missing, verification fails, or parsing throws; activity may
            // be null, which gives a null message.
            Logger.warn(
                "onResponse",
                fragment.activity?.getString(R.string.connection_desc_error)
            )
            Logger.warn("onResponse", e.stackTraceToString())
            //  status を 3 へ更新
            RealmExecutor.coroutineScope.launch {  //非同期処理-realm
                realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    val db = realm.where(AuthDB::class.java)
                        .equalTo("site_id", intSiteId.element)
                        .findFirst()
                    db?.auth_mode = 3
                    if (db != null) realm.copyToRealmOrUpdate(db)
                }
                realm.close()
            }

        }
    }
}
