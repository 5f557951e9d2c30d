/*
 * A repeating timer tick that refreshes one site's status screen. Each run posts its work to the
 * handler, which copies the shared siteStatus into the status label. It counts ticks spent in
 * Error and resets the site after too many, and it rebuilds the fragment once when flushFlg is
 * set. It then loads the site's auth mode and start time on the Realm dispatcher and passes them,
 * with the current time, to updateSiteStatus on the main dispatcher. The Ref holders are shared
 * with the creator and with updateSiteStatus, so a value written in one tick is seen by the next.
 */
package com.dradavo.plusauth2

import android.content.Context
import android.os.Handler
import android.text.format.DateFormat
import android.webkit.WebView
import android.widget.TextView

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TimerTask

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SiteStatusTimerTask(
    private val handler: Handler,
    private val siteStatus: Ref.ObjectRef<String>,
    private val textViewSitestatus: TextView,
    private val errSec: Ref.IntRef,
    private val textViewSiteId: TextView,
    private val fragment: MyFragment,
    private val siteId: Ref.IntRef,
    private val textViewTimer: TextView,
    private val html: Ref.ObjectRef<String>,
    private val screen1HtmlTemplate: Ref.ObjectRef<String>,
    private val url_param: Ref.ObjectRef<String>,
    private val webView: WebView,
    private val screen3HtmlTemplate: Ref.ObjectRef<String>,
    private val date1: Ref.ObjectRef<Date>,
    private val date2: Ref.ObjectRef<Date>,
    private val startMilSec: Ref.LongRef,
    private val startSec: Ref.LongRef,
    private val textViewPtime: TextView,
    private val screen2HtmlTemplate: Ref.ObjectRef<String>,
    private val authType: Int,
    private val screen5HtmlTemplate: Ref.ObjectRef<String>,
    private val fragmentContext: Context,
    private val screen4HtmlTemplate: Ref.ObjectRef<String>,
    private val siteName: String,
    private val userName: String,
    private val otpSecret: String
) : TimerTask() {
    override fun run() {
        handler.post {
            // Do something UI here
            if (siteStatus.element != "Start") {
                Logger.info("Button3", "Set SiteStatus [${siteStatus.element}]")
                textViewSitestatus.text = siteStatus.element
            }
            // errSec counts Error ticks in a row. Starting at 0, the first two ticks raise it to 1
            // and then 2. The third tick sees 2 > 1, so it schedules a reset and starts again at
            // 0.
            if (textViewSitestatus.text == "Error") {
                // after a few ticks in error, reset the site and restart
                if (errSec.element > 1) {
                    RealmExecutor.coroutineScope.launch {
                        resetSiteStatus(siteId)
                    }
                    // The label goes back to Start at once, without waiting for the launched reset
                    // to finish.
                    textViewSitestatus.text = "Start"
                    errSec.element = 0
                } else {
                    errSec.element++
                }
            }
            // screen Change
            val intSiteId = (textViewSiteId.text as String).toInt()
            Logger.info("Button3", "Site [${intSiteId}] Set SiteStatus [${siteStatus.element}] vs Button3 [${textViewSitestatus.text}]")

            // Detaching and then re-attaching rebuilds the fragment's view. Toggling flushFlg from
            // true to false makes this happen only once per request.
            if (flushFlg) {
                fragment.fragmentManager?.beginTransaction()?.detach(fragment)?.attach(fragment)?.commit() // Screen Change
                flushFlg = !flushFlg
            }

            // nowDate is fixed at tick time, in Tokyo time, before the coroutine starts.
            val calender = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
            val nowDate = DateFormat.format("yyyy/MM/dd HH:mm:ss", calender.time).toString()
            // DB Access
            val auth_mode = Ref.IntRef().apply { element = -1 }
            val start_date_time = Ref.ObjectRef<String>().apply { element = "" }

            // The read finishes on the Realm dispatcher before updateSiteStatus runs on Main, so
            // the views are touched only on the main thread.
            RealmExecutor.coroutineScope.launch {
                // DB access only here
                withContext(RealmExecutor.dispatcher) {
                    loadAuthMode(intSiteId, auth_mode, start_date_time)
                }

                withContext(Dispatchers.Main) {
                    updateSiteStatus(
                        intSiteId, auth_mode, textViewTimer, textViewSitestatus, html,
                        screen1HtmlTemplate, url_param, fragment, webView, screen3HtmlTemplate, date1,
                        nowDate, date2, start_date_time, startMilSec, startSec, siteStatus,
                        textViewPtime, screen2HtmlTemplate, authType, screen5HtmlTemplate, errSec,
                        fragmentContext, screen4HtmlTemplate, siteName, userName, otpSecret)
                }
            }
        }
    }
}
