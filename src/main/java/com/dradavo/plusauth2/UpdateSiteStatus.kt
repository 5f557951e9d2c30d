/*
 * Drives one site's status display from its current auth mode. Each call reads authMode and the
 * status TextView, then updates the status, elapsed-time and timer views and reloads the WebView
 * with one of five HTML templates plus a URL fragment or query. State is shared with the caller
 * through Ref holders: html, url_param, siteStatus, the start times and errSec are written in
 * place, and the next call sees them. The status text also serves as the previous state, so most
 * branches reload the page only when that text changes. On expiry or error recovery, resetSiteJob,
 * startSiteJob or restartSiteJob is launched on RealmExecutor's coroutine scope and is not
 * awaited.
 */
package com.dradavo.plusauth2

import android.annotation.SuppressLint
import android.content.Context
import android.icu.text.SimpleDateFormat
import android.webkit.WebView
import android.widget.TextView

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

/**
 * アップデートサイトステータス
 *
 * @param mSiteId 選択されたサイトID
 * @param authMode 認証モード
 * @param textViewTimer タイマーのテキストビュー
 * @param textViewSitestatus サイトステータスのテキストビュー
 * @param html Webのテキスト変数
 * @param screen1HtmlTemplate スクリーン1 Webテキスト
 * @param url_param Webに渡すURLパラメータ
 * @param fragment フラグメント
 * @param webView Webビュー
 * @param screen3HtmlTemplate スクリーン3 Webテキスト
 * @param date1 日付1
 * @param nowDate 日付値
 * @param date2 日付2
 * @param startTime 開始時刻
 * @param startMilSec 開始ミリ秒
 * @param startSec 開始秒
 * @param siteStatus サイトステータスの内部変数
 * @param textViewPtime Pタイムのテキストビュー
 * @param screen2HtmlTemplate スクリーン2 Webテキスト
 * @param auth_type 認証タイプ
 * @param screen5HtmlTemplate スクリーン5 Webテキスト
 * @param errSec エラータイマー秒
 * @param fragmentContext フラグメントのコンテキスト
 * @param screen4HtmlTemplate スクリーン4 Webテキスト
 * @param siteName サイト名称
 * @param userName ユーザ名
 * @param otpSecret OTPのシークレット
 */
@SuppressLint("SetTextI18n")
fun updateSiteStatus(
    mSiteId: Int,
    authMode: Ref.IntRef,
    textViewTimer: TextView,
    textViewSitestatus: TextView,
    html: Ref.ObjectRef<String>,
    screen1HtmlTemplate: Ref.ObjectRef<String>,
    url_param: Ref.ObjectRef<String>,
    fragment: MyFragment,
    webView: WebView,
    screen3HtmlTemplate: Ref.ObjectRef<String>,
    date1: Ref.ObjectRef<Date>,
    nowDate: String?,
    date2: Ref.ObjectRef<Date>,
    startTime: Ref.ObjectRef<String>,
    startMilSec: Ref.LongRef,
    startSec: Ref.LongRef,
    siteStatus: Ref.ObjectRef<String>,
    textViewPtime: TextView,
    screen2HtmlTemplate: Ref.ObjectRef<String>,
    auth_type: Int,
    screen5HtmlTemplate: Ref.ObjectRef<String>,
    errSec: Ref.IntRef,
    fragmentContext: Context,
    screen4HtmlTemplate: Ref.ObjectRef<String>,
    siteName: String,
    userName: String?,
    otpSecret: String
) {
    Logger.info("ContentValues", "site[" + mSiteId + "] authMode=[" + authMode.element + "]")
    // Modes 0 and 2, and mode 3 once it shows Error, act only when the status text changes. Mode 1
    // reloads when the status or ptime changes. Mode 4 reloads on every call. Any other value only
    // produces the log line above.
    when (authMode.element) {
        // 認証なし
        0 -> {
            // 認証モード0:認証なし
            textViewTimer.text = ""
            // Comparing with the displayed text means repeated calls in this mode do nothing. Only
            // the first call after some other status switches the page to screen 1 with #Unset.
            if (textViewSitestatus.text != "Regist") {
                textViewSitestatus.text = "Regist"
                html.element = screen1HtmlTemplate.element
                url_param.element = "#Unset"
                fragment.settingWebView(webView, url_param.element, html.element)
            }
        }
        1 -> {
            // 認証モード1:開始時刻からの経過時間
            html.element = screen3HtmlTemplate.element
            // Both strings must match yyyy/MM/dd HH:mm:ss. They are parsed with identical
            // formatters, so their difference does not depend on any zone. The Asia/Tokyo
            // calendars below leave timeInMillis unchanged.
            date1.element = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse(nowDate)
            date2.element =
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse(startTime.element)
            val cal1 =
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
            cal1.time = date1.element
            val cal2 =
                Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
            cal2.time = date2.element
            // ミリ秒で経過時間を計算
            val time = cal1.timeInMillis
            startMilSec.element = cal2.timeInMillis
            startSec.element = startMilSec.element / 1000
            val passed = time - startMilSec.element
            // 経過秒数を計算
            val passedSec = passed / 1000
            Logger.info(
                "PTIME",
                "text = [" + nowDate + "] vs [" + startTime.element.toString() + "]"
            )
            Logger.info(
                "PTIME",
                "time = [" + time + "] vs [" + startMilSec.element + "] = [" + passed + "]"
            )
            // sec is what remains of a 600-second window. Example: start 10:00:00 and now 10:03:25
            // give passed 205000, passedSec 205, sec 395 and ptime "20". ptime therefore steps
            // once every 10 seconds.
            val sec = 600L - passedSec
            Logger.info("PTIME", "passedSec = [" + passedSec + "] sec [" + sec + "]")
            val ptime = (passedSec.toInt() / 10).toString()
            siteStatus.element = "Ready"
            Logger.info(
                "PTIME",
                "ptime = [" + textViewPtime.text + "] vs [" + ptime + "] Compare"
            )
            // This runs on the first call in which the status is not yet Ready. It switches to
            // screen 2 and passes the start in whole seconds (startMilSec / 1000) and an interval
            // of 500 as query parameters.
            if (textViewSitestatus.text != siteStatus.element) {
                html.element = screen2HtmlTemplate.element
                textViewSitestatus.text = siteStatus.element
                textViewPtime.text = ptime
                url_param.element = "?stmsec=" + startSec.element + "&interval=" + 500
                Logger.info("URL_PARAM", "stmsec: " + startMilSec.element)
                Logger.info("URL_PARAM", "interval(870): " + 500)
                // WebViewを再表示
                fragment.settingWebView(webView, url_param.element, html.element)
            } else if (textViewPtime.text != ptime) {
                // This is reached only when ptime has changed, about every 10 seconds. Past the
                // window it picks screen 2, and then the expiry block below loads screen 1 in the
                // same call, so the WebView loads twice.
                html.element = if (sec < 0) {
                    screen2HtmlTemplate.element
                } else {
                    screen3HtmlTemplate.element
                }
                textViewSitestatus.text = "Ready"
                textViewPtime.text = ptime
                url_param.element = "?stmsec=" + startSec.element + "&interval=" + 500
                Logger.info("URL_PARAM", "stmsec: " + startMilSec.element)
                Logger.info("URL_PARAM", "interval(870): " + 500)
                fragment.settingWebView(webView, url_param.element, html.element)
            }
            textViewTimer.text = ""
            // 終了時間まで経過したら最初から
            if (sec < 0) {
                // On expiry, for example passedSec 601 and sec -1, the status returns to Start and
                // screen 1 loads with #Start. While authMode stays 1, the next call sees Start
                // rather than Ready and goes through the screen 2 branch again.
                textViewSitestatus.text = "Start"
                Logger.info("URL_PARAM", "Button set Start Because Sec < 0")
                textViewTimer.text = ""
                url_param.element = "#Start"
                html.element = screen1HtmlTemplate.element
                // launch returns at once, so the reset runs on RealmExecutor's scope after this
                // function has already reloaded the page.
                RealmExecutor.coroutineScope.launch { resetSiteJob(mSiteId) }
                siteStatus.element = "Start"
                fragment.settingWebView(webView, url_param.element, html.element)
            }
        }
        // TOTPオフライン認証
        4 -> {
            // 開始時刻
            val cal1 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
            // Locale.JAPAN, as in the other parses here, keeps the Gregorian calendar whatever the
            // device's locale.
            cal1.time = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse(startTime.element)
            // 現在時刻
            date1.element = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse(nowDate)
            val nowCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
            nowCal.time = date1.element
            // OTP実装クラスの設定
            if (otpProvider == null) {
                // The provider is created on the first mode 4 call, with a clock built from
                // fragmentContext, and later calls reuse it.
                otpProvider = OtpProvider(TotpClock(fragmentContext))
            }
            // ミリ秒で経過時間を計算
            val passed = nowCal.timeInMillis - cal1.timeInMillis
            Logger.info("START-OTP-TEST-2", "startDatetime:" + startTime.element.toString())
            Logger.info("START-OTP-TEST-2", "startCal:" + cal1.time)
            Logger.info("START-OTP-TEST-2", "nowCal:" + nowCal.time)
            Logger.info("START-OTP-TEST-2", "limit:600000")
            Logger.info("START-OTP-TEST-2", "passed:" + passed)
            // This is the same 10-minute limit as mode 1, but it is compared in milliseconds, so
            // exactly 600000 already expires. On expiry the branch shows screen 5 and starts the
            // site job rather than resetting it.
            if (passed >= 600000) {
                textViewSitestatus.text = "Start"
                Logger.info("URL_PARAM", "Button set Start Because Sec < 0")
                textViewTimer.text = ""
                url_param.element = "#Start"
                html.element = screen5HtmlTemplate.element
                RealmExecutor.coroutineScope.launch { startSiteJob(mSiteId) }
                siteStatus.element = "Start"
                fragment.settingWebView(webView, url_param.element, html.element)
            } else {
                // 経過期間を計算
                val totpCount = otpProvider?.elapsedSeconds ?: 0
                // totpCount falls back to 0 when the provider is null. The start is rebuilt as now
                // minus (totpCount - 1) seconds. Example: totpCount 12 puts the start 11 seconds
                // before now and gives ptime 1.
                date2.element = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse(
                    nowDate
                )
                val cal2 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
                cal2.time = date2.element
                // 開始時刻を計算
                cal2.add(Calendar.SECOND, -(totpCount - 1))
                val time = nowCal.timeInMillis
                startMilSec.element = cal2.timeInMillis
                // Unix時間に変換
                startSec.element = startMilSec.element / 1000
                // ミリ秒位で経過時間を計算
                val passed2 = time - startMilSec.element
                // downCount appears only in the log below.
                val downCount = OtpProvider.DEFAULT_INTERVAL - totpCount.toLong()
                Logger.info(
                    "TOTP_TIME",
                    "text = [" + nowDate + "] vs [" + startTime.element.toString() + "]"
                )
                Logger.info(
                    "TOTP_TIME",
                    "time = [" + time + "] vs [" + startMilSec.element + "] = [" + passed2 + "]"
                )
                Logger.info(
                    "TOTP_TIME",
                    "passedSec = [" + totpCount + "] sec [" + downCount + "]"
                )
                // This is integer division: totpCount 25 gives ptime 2.
                val ptime = totpCount / 10
                val ptimeString = ptime.toString()
                Logger.info(
                    "TOTP_TIME",
                    "ptime = [" + textViewPtime.text + "] vs [" + ptimeString + "] Compare"
                )
                // Unlike mode 1, this branch reloads screen 4 on every call, so each call's
                // freshly generated code reaches the page.
                html.element = screen4HtmlTemplate.element
                textViewSitestatus.text = "Totp"
                textViewPtime.text = ptimeString
                if (otpProvider == null) {
                    throw OtpProvider.OtpSourceException("OtpProvider is null")
                }
                val index = otpProvider?.enumerateAccounts()
                // The interval here is 100, against 500 in mode 1. Any otp parameters are appended
                // after it.
                url_param.element = "?stmsec=" + startSec.element + "&interval=" + 100
                val minusedStartSec = startSec.element
                Logger.info(
                    "TOTP_TIME",
                    "totpCount = [$totpCount] minusedStartSec [$minusedStartSec]"
                )
                // 該当するIDとPWをINDEXの中からシークレットキーを取得してトークン生成し、それをURLに載せる
                if (index != null) {
                    for (idx in index) {
                        // An account matches only if its issuer, name and secret are all equal to
                        // the site's values. Each match appends its own otp parameter, so
                        // duplicate accounts give repeated &otp= entries. With no match, the URL
                        // carries no code.
                        if (idx.issuer == siteName && idx.name == userName && idx.secret == otpSecret) {
                            url_param.element += "&otp=" + otpProvider?.getNextCode(idx)
                        }
                    }
                }
                // ログにはOTPを出さない
                Logger.info(
                    "TOTP_TIME",
                    "url_param = [" + url_param.element.toString()
                        .replace(Regex("&otp=[^&]*"), "&otp=***") + "]"
                )
                // WebViewを再表示
                fragment.settingWebView(webView, url_param.element, html.element)
                // The timestamp is in milliseconds since the epoch and marks the end of this TOTP
                // update in the log.
                Logger.info("TotpCredential", "end:" + System.currentTimeMillis())
            }
        }
        // エラー表示
        3 -> if (textViewSitestatus.text == "Error") {
            // Mode 3 counts calls with errSec. The first call sets Error, and later calls
            // increment errSec until it exceeds 1. Starting from 0, the second and third calls
            // raise it to 1 and 2, and the fourth restarts the site. errSec is never reset in this
            // function.
            if (errSec.element > 1) {
                textViewTimer.text = ""
                url_param.element = "#Start"
                html.element = screen1HtmlTemplate.element
                // The restart job runs in the background, while the status and page switch to
                // Start at once.
                RealmExecutor.coroutineScope.launch { restartSiteJob(mSiteId) }
                textViewSitestatus.text = "Start"
                fragment.settingWebView(webView, url_param.element, html.element)
            } else {
                errSec.element++
            }
        } else {
            url_param.element = "#Error"
            html.element = screen1HtmlTemplate.element
            Logger.info("TAG", "811 set Error to Button3")
            textViewSitestatus.text = "Error"
            textViewTimer.text = ""
            siteStatus.element = "Error"
            // Here the page is loaded directly after settingWebView is called with only the view.
            // The base URL is the screen1 asset plus #Error, so the fragment carries the state and
            // relative references in the template resolve under android_asset.
            fragment.settingWebView(webView)
            webView.loadDataWithBaseURL(
                "file:///android_asset/screen1.html" + url_param.element,
                html.element,
                "text/html",
                "utf-8",
                null
            )
            Logger.info("TAG", "819 set Error to Button3")
        }
        2 -> {
            // アニメーション表示なし
            if (textViewSitestatus.text != "Start") {
                url_param.element = "#Start"
                // Non-OTP sites get screen 1. Every other auth_type gets screen 5, the same page
                // mode 4 shows at expiry.
                if (auth_type == OtpProvider.OtpType.NOT_OTP.value) {
                    html.element = screen1HtmlTemplate.element
                } else {
                    html.element = screen5HtmlTemplate.element
                }
                Logger.info("URL_PARAM", "Button set Start Because AuthMode 2")
                siteStatus.element = "Start"
                textViewSitestatus.text = "Start"
                textViewTimer.text = ""
                // WebViewを再表示
                fragment.settingWebView(webView, url_param.element, html.element)
            }
        }
    }
}
