/*
 * Handles the asynchronous result of the registration HTTP request. A transport failure posts an
 * error dialog. A response is recorded into the shared Ref holders and accepted only when
 * controller.verify passes with the stored public key and the JSON body has RTN equal to 0. On
 * acceptance a coroutine stores a new AuthDB record and renumbers site_id across records with
 * auth_mode 1 to 4. Either way the end dialog is posted through the handler, and every Ref write
 * is visible to whoever holds the same Ref objects.
 */
package com.dradavo.plusauth2

import android.os.Handler
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import io.realm.Realm
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class BarcodeControllerRunCallback(
    private val controller: BarcodeController,
    private val handler: Handler,
    private val responseCode: Ref.IntRef,
    private val responseBody: Ref.ObjectRef<String>,
    private val resPass:String,
    private val secPass: String,
    private val parser: Ref.ObjectRef<Parser>,
    private val json: Ref.ObjectRef<JsonObject>,
    private val resUrl: Ref.ObjectRef<String>,
    private val resName:String,
    private val resUserd:String,
    private val title: Ref.ObjectRef<String>,
    private val message: Ref.ObjectRef<String>,
    private val completeText: Ref.ObjectRef<String>,
    private val uuid: String): Callback {
    /**
     * Strings are resolved here, and showEndDialog is posted so it runs on the handler's looper
     * thread instead of OkHttp's callback thread.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.info(BarcodeController.TAG, "okhttp3_error_IOException")
        Logger.info(BarcodeController.TAG,"Response Text:"+e)
        val title = controller.getString(R.string.barcode_scan_complete_title_error)
        val message = controller.getString(R.string.barcode_scan_complete_desc_error)
        val completeText = controller.getString(R.string.barcode_scan_error_press_left_key_for_rtn)
        handler.post {
            controller.showEndDialog(title, message, completeText)
        }

    }

    override fun onResponse(call: Call, response: Response) {
        responseCode.element = response.code
        // OkHttp's body can be read only once, so the text is kept in responseBody for logging and
        // parsing.
        responseBody.element = response.body.string()
        Logger.info("OkHttp","responseCode : "+responseCode.element)
        Logger.info("OkHttp","responseBody : "+responseBody.element)
        val pk = BarcodeController.mPublicKey
        // Starts at -1 so every path that skips verification or parsing lands in the error branch.
        // For example, a null public key leaves -1, and a missing RTN key gives null.
        var okey : Int? = -1
        if(pk != null) {
            val verifyValue = controller.verify(pk, resPass, secPass)
            Logger.info("SignVerify", "verify : $verifyValue")
            if (verifyValue == true) {
                try {
                    parser.element = Parser()
                    val setByteArray = responseBody.element.toByteArray(Charsets.UTF_8)
                    json.element = parser.element.parse(ByteArrayInputStream(setByteArray)) as JsonObject
                    okey = json.element.int("RTN")
                } catch (e: Exception) {
                    Logger.error("SignVerify", e.toString(),e)
                }
            }
        }
        // The error branch leaves completeText.element at whatever value it already held.
        if(okey == null || okey != 0){
            title.element = controller.getString(R.string.barcode_scan_complete_title_error)
            message.element = controller.getString(R.string.barcode_scan_complete_desc_error)
        }else{
            // json.element is set here because okey becomes 0 only after a successful parse.
            resUrl.element = json.element.string("URL") as String
            Logger.info("responseChecker","OK. returnCode : "+okey)
            try {
                // launch returns at once and the writes run later in RealmExecutor's scope. The
                // catch below covers only the launch call, and the completion strings are set
                // without waiting for the database work.
                RealmExecutor.coroutineScope.launch{
                    setRealm(Realm.getDefaultInstance())
                    getRealm().executeTransaction {
                        // The primary key is a fresh random UUID, so each accepted response adds a
                        // new record rather than updating one.
                        val db = getRealm().createObject(AuthDB::class.java, UUID.randomUUID().toString())
                        db.auth_mode = 2
                        db.site_name = resName
                        db.user_name = resUserd
                        db.public_key = BarcodeController.b64PublicKey.toString()
                        // 99 is provisional, because auth_mode 2 lies in the 1..4 range renumbered
                        // below.
                        db.site_id = 99
                        db.url = resUrl.element
                        db.uuid = uuid
                        getRealm().copyToRealm(db)
                    }
                    getRealm().close()

                    // Each record with auth_mode 1 to 4 gets site_id 0, 1, 2 and so on, in result
                    // order. With three such records, the values are 0, 1 and 2.
                    var position = 0
                    setRealm(Realm.getDefaultInstance())
                    getRealm().executeTransaction {
                        val users =
                            getRealm().where(AuthDB::class.java).between("auth_mode", 1, 4).findAll()
                        if (users == null) {
                            Logger.warn("setPosition", "User Not found.")
                        } else {
                            Logger.info("setPosition", "User found.")
                            for (item in users.withIndex()) {
                                users[item.index]?.site_id = position
                                position++
                                getRealm().copyToRealmOrUpdate(users)
                            }
                        }
                    }
                    getRealm().close()
                }
                Logger.info("Regist","Regist Completed. Name : $resName user : $resUserd .\n")
                title.element = controller.getString(R.string.barcode_scan_complete_title_complete)
                message.element = controller.getString(R.string.barcode_scan_complete_desc_complete)
                completeText.element = controller.getString(R.string.barcode_scan_complete_press_left_key_for_rtn)
            } catch (e:Exception){
                Logger.error(BarcodeController.TAG, e.toString(), e)
                title.element = controller.getString(R.string.barcode_scan_complete_title_error)
                message.element = controller.getString(R.string.barcode_scan_complete_desc_error)
            }
        }
        // Posted in both branches, so the dialog shows either the completion or the error texts.
        handler.post {
            controller.showEndDialog(title.element, message.element, completeText.element)
        }
    }
}
