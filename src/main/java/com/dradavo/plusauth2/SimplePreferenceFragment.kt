/*
 * Settings screen that loads its preference layout and routes each tap by preference key: most
 * keys open a URL from string resources in another app, two start other activities, and one starts
 * a clock sync in a coroutine. The sync measures the gap between network time and device time on a
 * background dispatcher. On the main thread it rounds that gap to whole minutes and writes it to
 * the TOTP clock only when it changed, showing a message in both cases. Any failure along that
 * path is logged, and no message appears.
 */
package com.dradavo.plusauth2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity内で利用する設定画面
 */
class SimplePreferenceFragment : PreferenceFragment() {

    val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //preference.xml読み込み
        addPreferencesFromResource(R.xml.preference)
    }

    override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen?, preference: Preference?): Boolean {
        // A null preference gives a null key, which matches no branch, so nothing happens.
        when (preference?.key) {
            "preference_userguide" -> {
                val uri: Uri = Uri.parse(getString(R.string.preference_userguide_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            "preference_contact" -> {
                val intent = Intent().apply {
                    action = Intent.ACTION_SENDTO
                    type = "text/plain"
                    // With ACTION_SENDTO the target app is picked from this URI's scheme, so the
                    // string resource must hold a URI the mail app understands.
                    data = Uri.parse(getString(R.string.preference_contact_url))
                }
                startActivity(intent)
            }
            "preference_adjust_otp_time" -> {
                //Androidがインターネットに接続されている前提
                CoroutineScope(Dispatchers.Default).launch {
                    // The tap handler returns at once, and the sync finishes later on its own
                    // coroutine.
                    syncClockForOtp()
                }
            }
            "preference_privacy" -> {
                val uri: Uri = Uri.parse(getString(R.string.preference_privacy_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            "preference_terms" -> {
                val uri: Uri = Uri.parse(getString(R.string.preference_terms_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            "preference_copyright" -> {
                val uri: Uri = Uri.parse(getString(R.string.preference_copyright_url))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            "preference_add_connection" -> {
                val intent: Intent = Intent(activity, BarcodeController::class.java)
                startActivity(intent)
            }
            "preference_edit_connection" -> {
                val intent: Intent = Intent(activity, UserListActivity::class.java)
                startActivity(intent)
            }
        }
        // Every click, including unknown keys, is reported as handled.
        return true
    }

    private suspend fun syncClockForOtp(): Unit {
        val methodName = "syncClockForOtp"

        // Written inside the first context block and read in the second. It keeps its value across
        // both switches because the blocks run one after the other.
        var timeCorrectionMillis: Long = 0 //単位ミリ秒

        try {
            //処理をバックグランドで実行する
            withContext(Dispatchers.Default) {
                val networkTime: Long = NetworkTimeProvider.getNetworkTime()
                // Both values are milliseconds since the epoch, so their difference is the device
                // clock's error.
                val systemTime = System.currentTimeMillis()

                //補正時刻を計算する(ミリ秒で算出)
                timeCorrectionMillis = networkTime - systemTime

                Logger.debug(methodName, "NetworkTime:" + networkTime)
                Logger.debug(methodName, "systemTime:" + systemTime)
                Logger.info(methodName, "timeCorrectionMillis:" + timeCorrectionMillis)
            }

            //処理をメインスレッドで実行する
            withContext(Dispatchers.Main) {
                // Throwing here skips straight to the catch block, so a missing provider or clock
                // only produces a log entry.
                if (null == otpProvider) throw Exception("OtpProvider is not exist.")
                val totpClock = otpProvider?.totpClock
                    ?: throw Exception("TotpClock is not exist.")

                //現在の補正時刻を取り出す(単位:分)
                val beforeTimeCorrectionMinutes = totpClock.timeCorrectionMinutes
                // The gap is rounded to the nearest minute, so 90,000 ms gives 2 and -90,000 ms
                // gives -1 (Math.round rounds halves up). Any gap smaller than 30 seconds gives 0.
                val afterTimeCorrectionMinutes = Math.round(timeCorrectionMillis.toDouble() / 60000L).toInt()
                Logger.info(methodName, "Old TimeCorrectionMinutes:" + beforeTimeCorrectionMinutes)
                Logger.info(methodName, "New TimeCorrectionMinutes:" + afterTimeCorrectionMinutes)
                // Equal values leave the clock untouched, so repeated taps do not rewrite it.
                if (afterTimeCorrectionMinutes == beforeTimeCorrectionMinutes) {
                    //補正時刻の変更がない場合
                    MessageDisplay.showMessageLong(view, getString(R.string.timesync_already_correct))
                } else {
                    //補正時刻の変更がある場合
                    //計算した補正時刻をセットする
                    totpClock.timeCorrectionMinutes = afterTimeCorrectionMinutes

                    MessageDisplay.showMessageLong(view, getString(R.string.timesync_corrected))
                }
            }

            // Runs only if both blocks above finished without throwing.
            withContext(Dispatchers.Main) {
                Log.d(methodName, "時刻同期完了")
            }
        } catch (e: Exception) {
            // Catches exceptions from the network call and from the clock update alike.
            Logger.error(methodName, "時刻同期時に例外発生", e)
        }
    }
}
