/*
 * Reads confirm_credential from the first AuthMngDB row into confirmCredential. Then, if the
 * fragment's isCommunicationRunnable flag allows, it clears that flag and, on the main thread,
 * either shows the device-credential screen or starts authentication directly. The flag guards
 * against repeated button presses. It is set back to true only on the direct-start path, so the
 * credential path leaves it false here.
 */
package com.dradavo.plusauth2

import android.os.Handler
import android.os.Looper

import io.realm.Realm

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UNREACHABLE_CODE")
suspend fun myFragmentCredentialCheck(fragment: MyFragment, confirmCredential: Ref.BooleanRef){
    setRealm(Realm.getDefaultInstance())
    getRealm().where(AuthMngDB::class.java).findFirst()
        ?.also {
            val activeCredential = it.confirm_credential
            Logger.info("test", it.toString())
            confirmCredential.element = activeCredential
        }
    getRealm().close()
    /**
     * ボタン連打でここまで到達してしまうことへの対応
     */
    if (!fragment.isCommunicationRunnable) {
        // 連打の場合はログだけ表示
        Logger.info("DEVICE CREDENTIAL", "START or ERROR button continuous press.")
    }else{
    /**
     * 連続クリックを抑止して認証処理に進む
     */
    fragment.isCommunicationRunnable = false
    // With no AuthMngDB row, the value the caller passed in decides the path.
    if (confirmCredential.element) {
        Logger.info("DEVICE CREDENTIAL", "DeviceCredential - Enable.")
        // 端末認証用ログインが有効な場合
        withContext(Dispatchers.Main) {
            // 認証処理を行う
            fragment.showAuthenticationScreen()
        }
    } else {
        Logger.info("DEVICE CREDENTIAL", "DeviceCredential - Disable.")
        // 端末認証が無効の場合
        withContext(Dispatchers.Main) {
            // 認証を開始する
            fragment.startAuthentication(
                authType,
                Handler(Looper.getMainLooper())
            )
        }
        fragment.isCommunicationRunnable = true
    }
    }
}
