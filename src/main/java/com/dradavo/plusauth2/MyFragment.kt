/*
 * Builds one page of a site list. onCreateView reads the site's arguments and loads five HTML
 * pages from assets, each with a dark-mode flag injected. It then picks one page and a URL
 * fragment or query string from the site status and loads it into a WebView. A SiteStatusTimerTask
 * gets copies of these values in Ref boxes and runs every second on this fragment's Timer. The
 * status button goes through handleClick, which first writes the uuid, site id and auth type into
 * shared top-level variables; the authentication and reset methods read SITE_ID and authType from
 * there, not from the fragment. Authentication either stamps a TOTP start time in Realm or runs a
 * two-request server exchange whose second request carries a server-issued pass signed with an
 * AndroidKeyStore key.
 */
package com.dradavo.plusauth2

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.icu.text.SimpleDateFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor

import io.realm.Realm

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Lifecycle order: onCreateView schedules the per-view timer task, onDestroyView cancels that
 * task, and onDestroy cancels the whole Timer. The two key fields below are set by signString
 * during a server round.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "JAVA_CLASS_ON_COMPANION")
class MyFragment : Fragment() {

    /**
     * Replaced by a fresh instance at the start of each server round, after any visible one is
     * dismissed. The failure callback and the response callback both dismiss it again.
     */
    private var progressDialog: ProgressDialog = ProgressDialog.newInstanceForConnect()
    /**
     * Set in onCreateView. While it is null, showAuthenticationScreen gets no intent and shows the
     * lock-screen message instead.
     */
    private var mKeyguardManager: KeyguardManager? = null
    /**
     * Set by signString from the certificate under the site and user alias whenever a private key
     * is found there; it stays null until then.
     */
    var mPublicKey: PublicKey? = null
    private var mPrivateKey: PrivateKey? = null
    private var isFragmentShown = false
    /**
     * Set to true once a device-credential result, a first server response or a missing database
     * row has been handled.
     */
    internal var isCommunicationRunnable= true

    /**
     * Everything here is computed once. Later status changes reach the screen only through the
     * scheduled SiteStatusTimerTask and the button listener, which are both given this view's
     * widgets.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment, container, false)

        // 受け取った引数から値を取り出して変数に格納
        val label = arguments?.get(LABEL_PAGE) as String
        // A site id that is not a number, or a missing argument, falls into the catch and becomes
        // -1. For example, "12" gives 12 and "abc" gives -1.
        val siteId: Int= try {
            val siteIdString = arguments?.get(SITE_ID) as String
            val p = siteIdString.toInt()
            Logger.info("SITE_ID_CHANGED_TEST","$p")
            Logger.info("SITE_ID_CHANGED_TEST",siteIdString)
            p
        } catch(e: Exception) {
            -1
        }
        val sitename = arguments?.get(SITE_NAME) as String
        val username = arguments?.get(USER_NAME) as String
        val datetimeText = arguments?.get(START_DATETIME) as String
        val uuid = arguments?.get(UID) as String
        val authType = requireArguments().getInt(AUTH_TYPE)

        // Used in the Totp branch to pick the matching account, together with the site name and
        // user name.
        val otpSecret = arguments?.get(OTP_SECRET) as String

        // A var because two cases switch it to Start below: a Ready site whose start time cannot
        // be read, and a Totp site past its ten-minute window.
        var sitestat = arguments?.get(SITE_STATUS) as String

        // Captured here and reused for the TotpClock of otpProvider further down.
        val screen1context: Context? = context
        // ５画面のhtmlを読み込み
        val htInputStream1 = resources.assets.open("screen1.html")
        // Each asset is read fully into a string. use closes the reader, and with it the asset
        // stream, even if reading throws.
        var html1 = htInputStream1.bufferedReader().use { it.readText() }
        val htInputStream2 = resources.assets.open("screen2.html")
        var html2 = htInputStream2.bufferedReader().use { it.readText() }
        val htInputStream3 = resources.assets.open("screen3.html")
        var html3 = htInputStream3.bufferedReader().use { it.readText() }
        val htInputStream4 = resources.assets.open("screen4.html")
        var html4 = htInputStream4.bufferedReader().use { it.readText() }
        val htInputStream5 = resources.assets.open("screen5.html")
        var html5 = htInputStream5.bufferedReader().use { it.readText() }

        // ダークモード/ライトモードを判定し、htmlに埋め込むフラグを決める
        val config: Configuration = resources.configuration
        // Masking keeps only the night bits of uiMode, so other UI mode bits do not affect the
        // match.
        val currentNightMode: Int = config.uiMode and Configuration.UI_MODE_NIGHT_MASK
        var darkModeFlag: String
        // Only UI_MODE_NIGHT_YES gives 1. NO and any other value, such as undefined, give 0.
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_YES -> {
                darkModeFlag="darkModeFlag = 1"
            }
            Configuration.UI_MODE_NIGHT_NO ->
            {
                darkModeFlag="darkModeFlag = 0"
            }
            else -> {
                darkModeFlag="darkModeFlag = 0"
            }

        }
        // The marker must appear in the asset exactly as written; a page without it is loaded
        // unchanged. The same flag text goes into all five pages.
        html1= html1.replace("<!-- setDarkModeFlag -->",darkModeFlag)
        html2= html2.replace("<!-- setDarkModeFlag -->",darkModeFlag)
        html3= html3.replace("<!-- setDarkModeFlag -->",darkModeFlag)
        html4= html4.replace("<!-- setDarkModeFlag -->",darkModeFlag)
        html5= html5.replace("<!-- setDarkModeFlag -->",darkModeFlag)
        // A placeholder that is kept only if the status matches no branch of the when below.
        var htmlData = "<html><body>dummy</body></html>"

        val cal: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
        val dateTemp = cal.time
        // Formatting to whole seconds and parsing back into nowdate drops the milliseconds, so
        // nowdate is the current time truncated to a second.
        val datestr = DateFormat.format("yyyy/MM/dd HH:mm:ss", dateTemp).toString()

          @SuppressLint("SimpleDateFormat")
        var nowdate: Date =  SimpleDateFormat("yyyy/MM/dd HH:mm:ss" , Locale.JAPAN) .parse(datestr)

          @SuppressLint("SimpleDateFormat")
        var tempdate : Date? = null
        var tempCal: Long = 0
        // Fallback passed to the timer task when the status is neither Ready nor Totp. The two
        // branches below overwrite it with a time in Unix seconds.
        var stmsec = 900000L // 秒Unix時

        // 画面に表示する変数を設定
        val labelText: TextView = view.findViewById(R.id.textView_fragment)
        val siteNameText: TextView = view.findViewById(R.id.TextView_sitename)
        val userNameText: TextView = view.findViewById(R.id.TextView_username)
        val timerText: TextView = view.findViewById(R.id.textTimer)
        val uuidText: TextView = view.findViewById(R.id.textViewUid)
        val ptimeText: TextView = view.findViewById(R.id.TextView_ptime)
        val statusButton: TextView = view.findViewById(R.id.button3)
        val siteIdText: TextView = view.findViewById(R.id.textView_siteid)
        labelText.text = label
        siteNameText.text = sitename
        userNameText.text = username
        statusButton.text = sitestat
        uuidText.text = uuid
        siteIdText.text = "$siteId"
        // Starts at 0. The timer task receives this view and can change it.
        ptimeText.text = "0"

        // For a Ready site the countdown starts from the saved start time. For instance, a start
        // time of 123456789 ms gives tempCal 123456789 and stmsec 123456, because integer division
        // drops the remainder.
        if (sitestat == "Ready") {
            try {

                tempdate = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse(datetimeText)
                var calendar_start: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
                calendar_start.time = nowdate
                var calendar1: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
                calendar1.time = tempdate
                tempCal = calendar1.timeInMillis
                stmsec = tempCal / 1000L
            } catch (x: IllegalArgumentException) {
                // Turning the status to Start makes the when below choose the start page instead
                // of the countdown page.
                sitestat = "Start"
            }

        }
       else if(sitestat == "Totp"){
            // otpProvider is not a member of this class. It is created once, on first need, and
            // reused by later views and calls.
            if(otpProvider == null) {
                otpProvider = OtpProvider(TotpClock(screen1context))
            }
            val elapsedSeconds = otpProvider?.elapsedSeconds
            // The start is moved back by the seconds already elapsed in the current code period,
            // minus one. With 12 elapsed seconds, timeLimit is 11, so stmsec is the current whole
            // second minus 11. A null elapsedSeconds gives -1, which moves the start one second
            // ahead.
            val timeLimit:Int = (elapsedSeconds ?: 0) - 1
            tempdate =  SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse(datestr)
            var calendar_start: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
            calendar_start.time = nowdate
            var calendar1: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
            calendar1.time = tempdate
            // Multiplying timeLimit by -1 makes add subtract the elapsed seconds from the
            // truncated current time.
            calendar1.add(Calendar.SECOND,timeLimit * -1)
            tempCal = calendar1.timeInMillis
            stmsec = tempCal / 1000L
        }

        // サイトの状態によりWebViewのhtmlをセットし、画面遷移時に表示するWebViewの休眠状態を解除
        var url_param = "#Error"
        // Each status gets a page and a base-URL suffix. The capitalised and upper-case spellings
        // of Unset, Start and Error are separate branches with the same result.
        when (sitestat) {
            "Unset" -> {
                htmlData = html1
                url_param = "#Unset"
            }
            "UNSET" -> {
                htmlData = html1
                url_param = "#Unset"
            }
            "Start" -> {
                // 認証タイプがotpの時はhtml5を表示
                htmlData = if (authType == OtpProvider.OtpType.NOT_OTP.value) {
                    // Any auth type other than NOT_OTP, not only TOTP, selects html5.
                    html1
                } else {
                    html5
                }
                url_param = "#Start"
            }
            "START" -> {
                // 認証タイプがotpの時はhtml5を表示
                htmlData = if (authType == OtpProvider.OtpType.NOT_OTP.value) {
                    html1
                } else {
                    html5
                }
                url_param = "#Start"
            }
            "Totp" -> {
                //600秒以内のtotpか判定する
                val startCalendar =
                    Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
                startCalendar.time = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN)
                    .parse(datetimeText)
                val nowCalendar =
                    Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
                // The window is 600000 ms. A start nine minutes ago gives passed 540000 and shows
                // the code page; eleven minutes ago gives 660000 and falls to the Start branch.
                val limitMilis = 600 * 1000  // 10min

                // timeInMillis is an instant independent of the calendar's time zone, so the
                // difference is plain elapsed milliseconds.
                val passed = nowCalendar.timeInMillis - startCalendar.timeInMillis
                Logger.info("START-OTP-TEST", "startCal:" + startCalendar.toString())
                Logger.info("START-OTP-TEST", "nowCal:" + nowCalendar.toString())
                Logger.info("START-OTP-TEST", "limit:" + limitMilis)
                Logger.info("START-OTP-TEST", "passed:" + passed,)

                if(passed < limitMilis) {
                    htmlData = html4
                    if(otpProvider == null) otpProvider = OtpProvider(TotpClock(context))
                    if(otpProvider != null) {
                        val accounts = otpProvider?.enumerateAccounts()
                        // The code page receives the countdown start and a 100 ms interval as a
                        // query string, to which matching codes are appended.
                        url_param = "?stmsec=$stmsec&interval=100"
                        if (accounts != null) {
                            // An account must match the site name, user name and secret from the
                            // arguments. Each match appends its own otp parameter; with no match
                            // the URL carries none.
                            accounts.forEach{ a ->
                                if(a.issuer == sitename &&
                                    a.name == username &&
                                    a.secret == otpSecret) {
                                    url_param += "&otp=${otpProvider?.getNextCode(a)}"
                                }
                            }
                        }
                        // The regex replaces each otp value up to the next ampersand, so
                        // "&otp=123456&x=1" is logged as "&otp=***&x=1".
                        Logger.warn("computePin", "URL_PARAM:" + url_param.replace(Regex("&otp=[^&]*"), "&otp=***"))
                    }else{
                        throw OtpProvider.OtpSourceException("OtpProvider is null")
                    }
                } else {
                    //abandon
                    statusButton.text = "Start"
                    // An expired window resets the button to Start and clears the timer text
                    // before the start page is chosen.
                    timerText.text = ""
                    url_param = "#Start"
                    htmlData = html5
                    // The site id is handed to onCreateViewStart on RealmExecutor's coroutine
                    // scope; onCreateView does not wait for it.
                    RealmExecutor.coroutineScope.launch {
                        onCreateViewStart(Ref.IntRef().apply { element = siteId })
                    }
                    // Updating the local status as well means the timer task is handed Start, not
                    // Totp.
                    sitestat = "Start"
                }
            }
            "Error" -> {
                htmlData = html1
                url_param = "#Error"
            }
            "ERROR" -> {
                htmlData = html1
                url_param = "#Error"
            }
            "Ready" -> { // 認証コードカウントダウン式Cotpサイトのカウントダウン画面をセット
                // Ready uses the countdown page with a 50 ms interval in its query string, instead
                // of the 100 ms used for Totp.
                htmlData = html3
                url_param = "?stmsec=$stmsec&interval=50"
            }
        }
        Logger.info("TAG", "543" + "  siteStat/us= [" + sitestat + "]")
        Logger.info("TAG", "544" + "  url_param= [" + url_param + "]")

        // Needed later by showAuthenticationScreen to build the credential intent.
        mKeyguardManager =  context?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        val webView: WebView = view.findViewById(R.id.webview1)
        Logger.info("test-reload",url_param)
        // The suffix is appended to the asset base URL. A value like "#Start" becomes the page's
        // fragment, and relative links resolve against the assets folder.
        settingWebView(webView, url_param, htmlData)
        // Buttonのクリック時に各状態に応じた画面遷移の処理を呼び出す
        statusButton.setOnClickListener(StatusButtonClickListener(uuid, Ref.IntRef().apply { element = siteId }, requireArguments(), statusButton, view, this))
        var timerCount = 0
        var delay = 1000L
        val handler = Handler(Looper.getMainLooper())

        // For TOTP, the first tick is aligned to the next whole second of the provider clock.
        // nowMillis 1234567 is 567 ms past the second, so the delay is 433 ms. A null nowMillis
        // gives 0 and a full 1000 ms delay. Other auth types always wait 1000 ms.
        delay = if(authType == OtpProvider.OtpType.TOTP.value) {
            if(otpProvider == null) {
                otpProvider = OtpProvider(TotpClock(screen1context))
            }
            val delayedms = otpProvider?.nowMillis ?: 0L
            val d = 1000L - (delayedms % 1000L)
            val currentms = System.currentTimeMillis()
            Logger.info("DELAY-TEST","system:$currentms")
            Logger.info("DELAY-TEST","provider:$delayedms")
            Logger.info("DELAY-TEST","delay:$d")
            d
        }else 1000L
        // Every value goes into its own new Ref box, so the task can update its copies without
        // touching these locals. also stores the task in siteStatusTask before schedule runs, so
        // onDestroyView cancels the latest view's task. Ticks repeat every 1000 ms after the first
        // delay.
        mTimer.schedule(SiteStatusTimerTask(
            handler,
            Ref.ObjectRef<String>().apply { element = sitestat },
            statusButton,
            Ref.IntRef().apply { element = timerCount },
            siteIdText,
            this@MyFragment,
            Ref.IntRef().apply { element = siteId },
            timerText,
            Ref.ObjectRef<String>().apply { element = htmlData },
            Ref.ObjectRef<String>().apply { element = html1 },
            Ref.ObjectRef<String>().apply { element = url_param },
            webView,
            Ref.ObjectRef<String>().apply { element = html3 },
            Ref.ObjectRef<Date>().apply { element = nowdate },
            Ref.ObjectRef<Date>().apply { element = tempdate },
            Ref.LongRef().apply { element = tempCal },
            Ref.LongRef().apply { element = stmsec },
            ptimeText,
            Ref.ObjectRef<String>().apply { element = html2 },
            authType,
            Ref.ObjectRef<String>().apply { element = html5 },
            requireContext(),
            Ref.ObjectRef<String>().apply { element = html4 },
            sitename,
            username,
            otpSecret
        ).also { siteStatusTask = it }, delay, 1000)
        return view
    }

    /**
     * Each onCreateView schedules its view's task on this one timer. onDestroyView cancels that
     * task, and onDestroy cancels the timer.
     */
    private val mTimer = Timer()
    /**
     * Holds only the most recently scheduled task; each onCreateView overwrites it.
     */
    private var siteStatusTask: TimerTask? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops ticks that would update the destroyed view's widgets. The Timer itself stays alive
        // until onDestroy.
        siteStatusTask?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the Timer ends its thread and discards any task still scheduled on it.
        mTimer.cancel()
    }

    /** htmlをWebViewにセットし、休眠状態を解除 */
    internal fun settingWebView(webView: WebView, url_param: String, html: String) {
        // The shared settings are applied before loading, so JavaScript is already enabled when
        // the page runs.
        settingWebView(webView)
        // loadDataWithBaseURL makes the fragment or query in url_param part of the page's URL. The
        // history URL is null.
        webView.loadDataWithBaseURL("file:///android_asset/$url_param", html, "text/html", "utf-8", null)
    }

    /**
     * PlusAuthのWebView設定するメソッド。
     */
    internal fun settingWebView(webView: WebView) {
        // The initial scale is a percentage tied to screen density. Density 2.0 gives 80, and 2.75
        // gives 110 after toInt drops the fraction.
        val WebScale =
            webView.context.resources.displayMetrics.density * 40    //ViewからContextを取り出してからDensityを計算
        Logger.info("TAG", "589 scale = [$WebScale]")
        webView.setInitialScale(WebScale.toInt())
        webView.settings.builtInZoomControls = false
        // スクロールバーを表示しない
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // 読み込んだ内容を画面に合わせて拡縮する
        webView.settings.loadWithOverviewMode = true
        // 読み込んだ内容を指定したwidth幅に合わせて表示できるようにするかを設定する
        webView.settings.useWideViewPort = true
        // JavaScriptを許可
        webView.settings.javaScriptEnabled = true
        //HTML5(DOM STORAGE)を有効化するか
        webView.settings.domStorageEnabled = true
        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY

    }

    /**
     * Launches the system confirm-credential screen. Its outcome arrives in onActivityResult under
     * REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS.
     */
    @RequiresApi(Build.VERSION_CODES.M)
     fun showAuthenticationScreen() {
        // Create the Confirm Credentials screen.
        Logger.debug("ContentValues", "デバイス認証呼び出し開始")
        // createConfirmDeviceCredentialIntent returns null when the device has no secure lock
        // screen, which leads to the message branch.
        val intent = mKeyguardManager?.createConfirmDeviceCredentialIntent(null,null)
        if (intent != null) {
            // The request code must match the check in onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS)
        } else {
            val view = this.view
            // With no view attached, the message is skipped.
            view?.let { MessageDisplay.showMessageLong(it, getString(R.string.please_allow_securekey_for_lockscreen)) }
        }
    }

    /**
     * Results with other request codes are ignored entirely, including the flag reset below.
     */
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.info("DeviceCredential","Device credential completed.")
                    // authType here is the shared top-level value written by handleClick, not a
                    // fragment field. The no-argument Handler binds to the calling thread's
                    // looper.
                    startAuthentication(authType, Handler())
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled or didn’t complete the lock screen
                // operation. Go to error/cancellation flow.
                Logger.warn("DeviceCredential","Device credential failed.")
            }
            // Any result with this request code sets the flag, including result codes other than
            // OK or CANCELED.
            isCommunicationRunnable = true
        }
    }

    internal fun startAuthentication(authType: Int, handler:Handler) {
        // NOT_OTP (a PlusAuth connection) selects the server round, TOTP the code page; any other
        // value does nothing.
        when (authType) {
            OtpProvider.OtpType.NOT_OTP.value -> plusAuthAuthentication(handler)
            OtpProvider.OtpType.TOTP.value -> totpAuthentication()
        }
    }

    /**
     * Marks TOTP authentication as started for the site in SITE_ID by passing the current time to
     * updateTotpAuthentication. No network request is made.
     */
    private fun totpAuthentication() {
        Logger.info("TotpCredential","CONNECT_UID : " + CONNECT_UID)
        Logger.info("TotpCredential","SITE_ID : " + SITE_ID)
        // SITE_ID is the shared string written by handleClick. A value that is not a number
        // becomes -1 and is queried as such.
        val intSiteId = try {
            SITE_ID.toInt()
        } catch (e: Exception) {
            -1
        }
        Logger.info("TotpCredential","intSiteId : " + intSiteId)

        realm = Realm.getDefaultInstance()
        val result = realm.where(AuthDB::class.java).equalTo("site_id", intSiteId).findFirst()
        // Only the null check below uses the row, so the Realm is closed straight after the query.
        realm.close()

        if (result != null) {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
            Logger.info("TotpCredential","CALENDER-1:"+cal.time)
            if(otpProvider == null) {
                otpProvider = OtpProvider(TotpClock(context))
            }
            // The start time is text in the yyyy/MM/dd HH:mm:ss pattern, the same pattern
            // onCreateView uses to parse START_DATETIME.
            val startDate = DateFormat.format("yyyy/MM/dd HH:mm:ss", cal.time)
            Logger.info("TotpCredential","site_id[$intSiteId]  set auth_mode=[4]")
            Logger.info(
                "TotpCredential","site_id[$intSiteId]  start at [$startDate]"
            )
            // The write runs on RealmExecutor's coroutine scope; this method returns before it
            // completes.
            RealmExecutor.coroutineScope.launch { updateTotpAuthentication(intSiteId, startDate) }
        }
    }

    /**
     * Two-step server round for a non-OTP site. The first POST sends UUID and USERD to the stored
     * URL. Its JSON reply supplies a pass and a second URL, and the signed pass is posted there.
     * PlusAuthAuthenticationCallback handles the second reply.
     */
    private fun plusAuthAuthentication(handler: Handler) {
        Logger.info("plusAuthCredential","CONNECT_UID : " + CONNECT_UID)
        Logger.info("plusAuthCredential","SITE_ID : " + SITE_ID)
        val intSiteId = try {
            SITE_ID.toInt()
        } catch (e: Exception) {
            -1
        }
        Logger.info("plusAuthCredential","intSiteId : " + intSiteId)
        realm = Realm.getDefaultInstance()
        val result = realm.where(AuthDB::class.java).equalTo("site_id", intSiteId).findFirst()

        if (result != null) {
            // Row fields are copied into locals before realm.close, because a managed Realm object
            // cannot be read after its Realm is closed.
            val mSiteName =result.site_name
            val  mUserName =result.user_name
            val  url = result.url
            val mUuid = result.uuid
            realm.close()

            // Sent on both requests of this round.
            val mUserAgent = "plusauth/2.14.0 (com.dradavo.plusauth; build: 1914211032; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
            val formEngine = FormBody.Builder()
                .add("UUID", mUuid)
                .add("USERD", mUserName)
            Logger.info("pAuthRequest","UUID : " + mUuid)
            Logger.info("pAuthRequest","USERD : " + mUserName)
            Logger.info("pAuthRequest","URL : " + url)
            Logger.info("pAuthRequest","UserAgent : " + mUserAgent)

            // A dialog left over from an earlier round is dismissed so it does not stay on screen
            // under the new one.
            if(progressDialog.isVisible) progressDialog.dismiss()
            progressDialog = ProgressDialog.newInstanceForConnect()
            progressDialog.show(parentFragmentManager, "TAG")

            val formBody = formEngine.build()
            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Content-Type", "multipart/form-data; charset=UTF-8")
                .addHeader("User-Agent", mUserAgent)
                .build()

            val logging = LoggingInterceptor()
            val builder = OkHttpClient.Builder()
            builder.addNetworkInterceptor(logging)
            // The cookie jar persists cookies through SharedPreferences. The second client, built
            // from this same builder, uses the same jar instance, so cookies set by the first
            // reply are sent with the second request.
            builder.cookieJar(PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context)))
            val client = builder.build()

            // enqueue runs the call asynchronously and delivers onFailure or onResponse on an
            // OkHttp worker thread.
            client.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // On a transport failure, the site goes to authModeFailureUpdate; this path
                    // does not set isCommunicationRunnable.
                    Logger.error("pAuthRequest", "Error! okhttp3_request_IOException1", e)
                    progressDialog.dismiss()
                    RealmExecutor.coroutineScope.launch { authModeFailureUpdate(Ref.IntRef().apply { element = intSiteId }) }
                }
                override fun onResponse(call: Call, response: Response) {
                    val responseCode = response.code
                    val body = response.body
                    // string() reads the whole body and closes it, so the text is kept in
                    // responseBody for logging and the parse below.
                    val responseBody = body.string()
                    Logger.info("pAuthResponse","responseCode : " + responseCode)
                    Logger.info("pAuthResponse","responseBody : " + responseBody)
                    try {
                        val parser: Parser = Parser.default()
                        // A parse failure, a root that is not an object, or a missing PASS or URL
                        // (through the as String casts) throws into the catch below, which treats
                        // it like an RTN reply.
                        val responseJson: JsonObject =
                            parser.parse(ByteArrayInputStream(responseBody.toByteArray())) as JsonObject
                        //RTNの有無で処理を分岐
                        if (responseJson.int("RTN") == null) {
                            // When RTN is absent, the reply carries PASS, the text to sign, and
                            // URL, the target of the second request.
                            val responcePass = responseJson.string("PASS") as String
                            val postUrl = responseJson.string("URL") as String
                            // The signing key is looked up under this site and user alias. If no
                            // key exists there, signString returns null.
                            val keyStoreAlias = "PlusAuth-key-$mSiteName-$mUserName"
                            val mKeyStore = KeyStore.getInstance("AndroidKeyStore")

                            // load(null) must run before any key lookup on the AndroidKeyStore
                            // provider.
                            mKeyStore.load(null)
                            Logger.info("KeyStore","res_pass : $responcePass" + "\n")
                            // A null result means there was no usable key or certificate under the
                            // alias, or that signing threw.
                            val secPass = signString(mKeyStore, keyStoreAlias, responcePass)
                            Logger.info("KeyStore","encryptText : " + (if (secPass != null) "***" else "null") + "\n")
                            val versionName = BuildConfig.VERSION_NAME
                            // When signString returns null, toString gives the four-letter text
                            // null, and that is what SECPASS carries.
                            val formBodyLast = FormBody.Builder()
                                .add("SECPASS", secPass.toString())
                                .add("UUID", mUuid)
                                .add("USERD", mUserName)
                                .add("VERS", versionName)
                                .build()
                            Logger.info("ContentValues","SECPASS :" + (if (secPass != null) "***" else "null"))
                            Logger.info("ContentValues","UUID :" + mUuid)
                            Logger.info("ContentValues","USERD :" + mUserName)
                            Logger.info("ContentValues","VERS : 0000")

                            val requestLast = Request.Builder()
                                .url(postUrl)
                                .post(formBodyLast)
                                .addHeader("Content-Type", "multipart/form-data; charset=UTF-8")
                                .addHeader("User-Agent", mUserAgent)
                                .build()

                            // Built from the same builder, so the second client has the same
                            // logging interceptor and cookie jar as the first.
                            val clientLast = builder.build()
                            val callLast = clientLast.newCall(requestLast)
                            // The pass, its signature, the site id and the caller's handler are
                            // all handed to PlusAuthAuthenticationCallback.
                            callLast.enqueue(PlusAuthAuthenticationCallback(this@MyFragment, responcePass, secPass, Ref.IntRef().apply { element = intSiteId }, handler))
                        } else {
                            //RTNが返却された時の処理
                            Logger.info("onResponse","request error : $responseBody")
                            Logger.info("ContentValues", "intSiteId=[$intSiteId]")
                            // An RTN in the first reply sends the site to
                            // plusAuthSetAuthModeThree, the same path as a parse error.
                            RealmExecutor.coroutineScope.launch { plusAuthSetAuthModeThree(Ref.IntRef().apply { element = intSiteId }) }
                        }
                    } catch (ex: Exception) {
                        Logger.warn("onResponse", activity?.getString(R.string.connection_desc_error))
                        Logger.warn("onResponse",ex.stackTraceToString())
                        RealmExecutor.coroutineScope.launch { plusAuthSetAuthModeThree(Ref.IntRef().apply { element = intSiteId }) }
                    }
                    // Runs after either branch and after the catch. The dialog closes and the flag
                    // is set whether or not the second request was started; its outcome is left to
                    // its callback.
                    progressDialog.dismiss()
                    isCommunicationRunnable = true
                }
            })
        } else {
            //DBにデータなかった時の処理
            realm.close()
            // A missing row only closes the Realm, logs and re-enables communication; no request
            // is sent.
            val errorText = "Data Not found."
            Logger.warn("getSiteData",errorText)
            isCommunicationRunnable = true
        }
    }

    /**
     * Reads the shared authType written by handleClick. Values other than NOT_OTP and TOTP do
     * nothing.
     */
    private fun resetAuthentication(handler: Handler) {
        when (authType) {
            OtpProvider.OtpType.NOT_OTP.value -> resetPlusAuthAuthentication(handler)
            OtpProvider.OtpType.TOTP.value -> resetTotpAuthentication()
        }
    }

    /**
     * Reset counterpart of totpAuthentication. It looks up the row for SITE_ID and, if found,
     * passes the current time to resetTotpAuthenticationTransaction on RealmExecutor's scope.
     */
    private fun resetTotpAuthentication() {
        Logger.info("StopOneTimePassword","＝＝＝＝＝START＝＝＝＝＝")
        Logger.info("StopOneTimePassword","CONNECT_UID : " + CONNECT_UID)
        Logger.info("StopOneTimePassword","SITE_ID : " + SITE_ID)
        val intSiteId = try {
            SITE_ID.toInt()
        } catch (e: Exception) {
            -1
        }
        Logger.info("StopOneTimePassword","intSiteId : " + intSiteId)
        realm = Realm.getDefaultInstance()
        val result = realm.where(AuthDB::class.java).equalTo("site_id", intSiteId).findFirst()
        realm.close()
        Logger.info("StopOneTimePassword","result :" + (result != null))

        if (result != null) {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN).time
            val startDate = DateFormat.format("yyyy/MM/dd HH:mm:ss", cal)
            // The transaction runs asynchronously, so the log line below can be written before the
            // row changes.
            RealmExecutor.coroutineScope.launch { resetTotpAuthenticationTransaction(Ref.IntRef().apply { element = intSiteId }, startDate) }
            Logger.info("StopOneTimePassword","siteId[$intSiteId] set auth_mode[2]")
        }
        Logger.info("StopOneTimePassword","＝＝＝＝＝END＝＝＝＝＝")
    }

    /**
     * Reset counterpart of the server round: a single POST that adds MODE=RESET to UUID and USERD.
     * The reply goes to ResetPlusAuthAuthenticationCallback with this tag, the site id and the
     * handler. No progress dialog is shown.
     */
    private fun resetPlusAuthAuthentication(handler: Handler) {
        Logger.info("Stop Credential","＝＝＝＝＝START＝＝＝＝＝")
        Logger.info("Stop Credential","CONNECT_UID : " + CONNECT_UID)
        Logger.info("Stop Credential","SITE_ID : " + SITE_ID)
        val intSiteId = try {
            SITE_ID.toInt()
        } catch (e: Exception) {
            -1
        }
        Logger.info("Stop Credential","intSiteId : " + intSiteId)

        realm = Realm.getDefaultInstance()
        val result = realm.where(AuthDB::class.java).equalTo("site_id", intSiteId).findFirst()
        Logger.info("Stop Credential","result :" + (result != null))

        if (result != null) {
            val  mUserName = result.user_name
            val  url = result.url
            val  mUuid = result.uuid

            Logger.info("Stop Credential","mUserName :" + result.user_name)
            Logger.info("Stop Credential","mUuid :" + result.uuid)
            // Closed only after the fields are copied out, for the same reason as in
            // plusAuthAuthentication.
            realm.close()

            val mUserAgent = "plusauth/2.14.0 (com.dradavo.plusauth; build: 1914211032; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
            val formEngine = FormBody.Builder()
                .add("UUID", mUuid)
                .add("USERD", mUserName)
                .add("MODE", "RESET")
            Logger.verbose("Stop Credential","Request UUID : " + mUuid)
            Logger.verbose("Stop Credential","Request USERD : " + mUserName)
            Logger.verbose("Stop Credential","Request URL : " + url)
            Logger.verbose("Stop Credential","Request UserAgent : " + mUserAgent)

            val formBody = formEngine.build()

            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Content-Type", "multipart/form-data; charset=UTF-8")
                .addHeader("User-Agent", mUserAgent)
                .build()

            val logging = LoggingInterceptor()
            val builder = OkHttpClient.Builder()
            builder.addNetworkInterceptor(logging)
            // Same persistent cookie jar setup as the server round, so stored cookies are sent
            // with the reset request.
            builder.cookieJar(
                PersistentCookieJar(
                    SetCookieCache(),
                    SharedPrefsCookiePersistor(context)
                )
            )
            val client = builder.build()

            client.newCall(request)
                .enqueue(ResetPlusAuthAuthenticationCallback("Stop Credential", Ref.IntRef().apply { element = intSiteId }, handler, this))
        } else realm.close()
        Logger.info("Stop Credential","＝＝＝＝＝END＝＝＝＝＝")
    }

    //署名を検証する
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    internal fun verify(publicKey: PublicKey, res_pass:String, b64sig:String): Boolean {
        // The signature is expected as one unwrapped Base64 string, which is what signString
        // produces. Malformed Base64 makes decode throw IllegalArgumentException, which is not
        // among the declared exceptions.
        val sigBytes = Base64.decode(b64sig, Base64.NO_WRAP) // 署名

        // 署名検証
        val signature = Signature.getInstance(SIGN_ALGORITHM)
        signature.initVerify(publicKey)
        // The bytes must match those signed in signString. Both sides use toByteArray, which is
        // UTF-8.
        signature.update(res_pass.toByteArray())
        // Returns false for a signature that does not match. It can throw SignatureException when
        // the bytes are not a well-formed signature.
        val verified: Boolean = signature.verify(sigBytes)

        // 検証結果 verified は、成功なら true

        return verified
    }

     //サーバーから受け取ったパス文字をAndroidKeyStoreの鍵で署名
    private fun signString(mKeyStore: KeyStore, alias: String, plainText: String): String? {
       // Signs plainText with the private key stored under alias and returns the signature as
       // Base64. It also stores that key and its certificate's public key in mPrivateKey and
       // mPublicKey. Any exception, including an entry that fails the PrivateKey cast, is logged
       // and yields null.
       try {
        val privateKey = mKeyStore.getKey(alias, null) as PrivateKey?
        if (privateKey != null) {
            mPrivateKey = privateKey
            // A private key without a certificate gives no public key, so signing is skipped and
            // null is returned.
            val publicKey = mKeyStore.getCertificate(alias)?.publicKey
            if (publicKey != null) {
                mPublicKey = publicKey

                //署名アルゴリズム生成
                val sig = Signature.getInstance(SIGN_ALGORITHM)
                Logger.info("createSignature","sig : $sig")

                // Signs with the field just set, which holds the same key as privateKey.
                sig.initSign(mPrivateKey)
                sig.update(plainText.toByteArray())
                // Base64.DEFAULT is zero, so the flags reduce to NO_WRAP: one line without breaks,
                // matching the decode in verify.
                val signB64 =
                    Base64.encodeToString(sig.sign(), Base64.NO_WRAP or Base64.DEFAULT) // base64(DER署名)
                Logger.info("KeyStore","signB64 : ***" + "\n")
                return signB64
            }
        }

        } catch (e: Exception) {
            Logger.error("signString", e.toString(), e)
       }
        return null
    }

    /**
     * Holds the click handling so that StatusButtonClickListener can call it with the values
     * captured in onCreateView.
     */
    companion object {
        /** The status button's click: each state's transition, run by StatusButtonClickListener. */
        fun handleClick(uuid: String, siteIdRef: Ref.IntRef, bundle: Bundle, statusButton: TextView, view: View, fragment: MyFragment, clicked: View) {
            //まず共通変数に値を格納
            CONNECT_UID = uuid
            // These shared values must be written before any branch below runs, because the reset
            // and authentication methods read SITE_ID and authType instead of taking them as
            // arguments. A site id of 12 becomes the string "12".
            SITE_ID = siteIdRef.element.toString()
            com.dradavo.plusauth2.authType = bundle.getInt(AUTH_TYPE)
            Logger.info("SITE_ID_CHANGED_TEST",
                "setOnClick : ${SITE_ID}")
            Logger.verbose("ContentValues", "Button3-Click siteStatus : " + statusButton.text)
            Logger.verbose("ContentValues", "Button3-Click uid : $uuid")
            // Text that matches none of the branches, such as the upper-case statuses, does
            // nothing on click.
            when (statusButton.text) {
                "Ready", "Totp" -> {
                    // Ready and Totp both stop the running authentication through
                    // resetAuthentication, with a main-thread handler for its callback.
                    fragment.resetAuthentication(Handler(Looper.getMainLooper()))
                    Logger.info("DEVICE CREDENTIAL","START or ERROR button click.")
                }
                "Unset" -> { // Unsetの画面を表示
                    val af = AlertDialog.Builder(view.context)
                    af.setTitle(R.string.unset_dialog_title)
                    af.setMessage(R.string.unset_dialog_message )
                    // OK opens BarcodeController; Cancel only closes the dialog.
                    af.setPositiveButton("OK") { _, _ ->
                        val intent = Intent(af.context, BarcodeController::class.java)
                        fragment.startActivity(intent)
                    }
                    af.setNegativeButton("Cancel", null)
                    af.show()
                }
                "status" -> {
                    // The status text gets the same dialog and action as Unset.
                    val af = AlertDialog.Builder(view.context)
                    af.setTitle(R.string.unset_dialog_title)
                    af.setMessage( R.string.unset_dialog_message)
                    af.setPositiveButton("OK") { _, _ ->
                        val intent = Intent(af.context, BarcodeController::class.java)
                        fragment.startActivity(intent)
                    }
                    af.setNegativeButton("Cancel", null)
                    af.show()
                }
                "Start" -> {
                    // Start and Error both hand the fragment to myFragmentCredentialCheck on
                    // RealmExecutor's coroutine scope; the click returns before it runs.
                    RealmExecutor.coroutineScope.launch { myFragmentCredentialCheck(fragment, Ref.BooleanRef().apply { element = true }) }
                    Logger.info("DEVICE CREDENTIAL","START or ERROR button click.")
                }
                "Error" -> {
                    RealmExecutor.coroutineScope.launch { myFragmentCredentialCheck(fragment, Ref.BooleanRef().apply { element = true }) }
                    Logger.info("DEVICE CREDENTIAL","START or ERROR button click.")
                }
            }
        }
    }
}
