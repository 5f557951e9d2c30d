/*
 * Builds a ViewPager2 page for each of CONNECT_COUNT positions by reading the AuthDB record whose
 * site_id equals the position from the default Realm and packing its fields into the arguments
 * Bundle of a new MyFragment. Records with auth_mode 1 to 4 become pages with a status label, and
 * a missing record becomes an unregistered page that offers the next free site id. After the
 * arguments are set, a coroutine writes the position as current_site_id into the AuthMngDB
 * management record, so creating a page also marks it as the current one.
 */
package com.dradavo.plusauth2

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import io.realm.Realm
import io.realm.kotlin.where
import kotlinx.coroutines.launch

class MyPageAdapter2(fa: FragmentActivity) : FragmentStateAdapter(fa) {
    override fun getItemCount() = CONNECT_COUNT

    override fun createFragment(position: Int): Fragment {
        Logger.info("createFragment", "＝＝＝＝＝START＝＝＝＝＝")
        val fragment = MyFragment()
        val bundle = Bundle()

        // Realmデータベースのデフォルトインスタンスを取得
        val db = Realm.getDefaultInstance()
        // With site_id values 0 to 3 stored the next id is 4, and with no AuthDB rows max returns
        // null so it is 1; this value is used only when no record matches the position.
        setRealm(db)

        // 各種パラメーターをDBから取得する
        // 「site_id」の最大値を取得して＋１を編集する
        val siteId = ((getRealm()
            .where<AuthDB>().max("site_id"))?.toInt() ?: 0) + 1
        db.close()

        val db2 = Realm.getDefaultInstance()
        setRealm(db2)

        // Pages map to records by site_id equal to the zero-based position, so position 0 shows
        // the record with site_id 0.
        val authDb = getRealm()
            .where<AuthDB>()
            .equalTo("site_id", position)
            .findFirst()

        Logger.info("createFragment", "position:$position")
        if (authDb != null) {
            Logger.info("createFragment", "auth_mode:${authDb.auth_mode}")
            // Every handled mode writes the same keys and differs only in SITE_STATUS: 1 gives
            // Ready, 2 and 3 give Start, 4 gives Totp; any other auth_mode adds none of these
            // keys, leaving only the page label in the Bundle.
            when(authDb.auth_mode) {
                1 -> {
                    bundle.putString(SITE_ID, authDb.site_id.toString())
                    bundle.putString(SITE_NAME, authDb.site_name)
                    bundle.putString(USER_NAME, authDb.user_name)
                    bundle.putString(SITE_STATUS, "Ready")
                    bundle.putString(START_DATETIME, authDb.start_datetime)
                    bundle.putString(UID, authDb.uid)
                    bundle.putString(OTP_SECRET, authDb.otp_secret)
                    bundle.putInt(AUTH_TYPE, authDb.auth_type)
                }
                2 -> {
                    bundle.putString(SITE_ID, authDb.site_id.toString())
                    bundle.putString(SITE_NAME, authDb.site_name)
                    bundle.putString(USER_NAME, authDb.user_name)
                    bundle.putString(SITE_STATUS, "Start")
                    bundle.putString(START_DATETIME, authDb.start_datetime)
                    bundle.putString(UID, authDb.uid)
                    bundle.putString(OTP_SECRET, authDb.otp_secret)
                    bundle.putInt(AUTH_TYPE, authDb.auth_type)
                }
                3 -> {
                    bundle.putString(SITE_ID, authDb.site_id.toString())
                    bundle.putString(SITE_NAME, authDb.site_name)
                    bundle.putString(USER_NAME, authDb.user_name)
                    bundle.putString(SITE_STATUS, "Start")
                    bundle.putString(START_DATETIME, authDb.start_datetime)
                    bundle.putString(UID, authDb.uid)
                    bundle.putString(OTP_SECRET, authDb.otp_secret)
                    bundle.putInt(AUTH_TYPE, authDb.auth_type)
                }
                4 -> {
                    // TOTP
                    bundle.putString(SITE_ID, authDb.site_id.toString())
                    bundle.putString(SITE_NAME, authDb.site_name)
                    bundle.putString(USER_NAME, authDb.user_name)
                    bundle.putString(SITE_STATUS, "Totp")
                    bundle.putString(START_DATETIME, authDb.start_datetime)
                    bundle.putString(UID, authDb.uid)
                    bundle.putString(OTP_SECRET, authDb.otp_secret)
                    bundle.putInt(AUTH_TYPE, authDb.auth_type)
                }
            }
        } else {
            // 未設定の場合
            Logger.info("createFragment", "Unset")
            // Fixed display values mark an unregistered page; AUTH_TYPE is NOT_OTP (0), and
            // SITE_ID is the computed next id rather than the position.
            bundle.putString(SITE_ID, siteId.toString())
            bundle.putString(SITE_NAME, "未登録")
            bundle.putString(USER_NAME, "----------")
            bundle.putString(SITE_STATUS, "Unset")
            bundle.putString(START_DATETIME, "----------")
            bundle.putString(UID, "00000")
            bundle.putString(OTP_SECRET, "")
            bundle.putInt(AUTH_TYPE, OtpProvider.OtpType.NOT_OTP.value)
        }
        // Closed only after every field has been copied into the Bundle, because the managed
        // authDb record is read through this instance.
        db2.close()

        // ViewPager2での表示順
        bundle.putString(LABEL_PAGE, "認証 ${position + 1}")

        Logger.info("createFragment", "Bundle:${bundle.keySet()}")
        // The page label set above is one-based, so position 0 is labelled 認証 1.
        fragment.arguments = bundle

        // 選択した位置をDBに記録する
        RealmExecutor.coroutineScope.launch {
            // Realmデータベースのデフォルトインスタンスを取得
            val db = Realm.getDefaultInstance()
            // This write runs on RealmExecutor.coroutineScope and is not awaited, so
            // createFragment returns before current_site_id changes.
            setRealm(db)

            val base = getRealm()
            base.executeTransaction {
                // Realm データベースのデフォルトインスタンスを取得
                val db2 = Realm.getDefaultInstance()
                setRealm(db2)

                // 管理レコードを取得する
                val baseRecord = getRealm()
                    .where<AuthMngDB>()
                    .equalTo("mngKey", MNG_KEY)
                    .findFirst()

                // With no management record under MNG_KEY nothing is written.
                if (baseRecord != null) {
                    baseRecord.current_site_id = position

                    getRealm().copyToRealmOrUpdate(baseRecord)
                }
            }
            // getRealm() and the outer db are both closed after the transaction completes.
            getRealm().close()
            db.close()
        }

        Logger.info("createFragment", "Fragment:$fragment")
        Logger.info("createFragment", "＝＝＝＝＝END＝＝＝＝＝")
        return fragment
    }
}
