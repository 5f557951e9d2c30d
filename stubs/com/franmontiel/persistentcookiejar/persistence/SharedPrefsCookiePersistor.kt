// Stand-in for the third-party persistent cookie jar library's SharedPreferences store (not
// available in this build). Persistent cookies are kept in the "CookiePersistence" preferences
// file, each as "<origin url>\n<Set-Cookie form>".
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Long-term storage for the jar's persistent cookies. */
interface CookiePersistor {
    fun loadAll(): List<Cookie>
    fun saveAll(cookies: Collection<Cookie>)
    fun removeAll(cookies: Collection<Cookie>)
}

class SharedPrefsCookiePersistor(context: Context?) : CookiePersistor {
    private val prefs: SharedPreferences =
        requireNotNull(context) { "SharedPrefsCookiePersistor needs a Context" }
            .getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    override fun loadAll(): List<Cookie> = prefs.all.values.mapNotNull { (it as? String)?.let(::decode) }

    override fun saveAll(cookies: Collection<Cookie>) {
        if (cookies.isEmpty()) return
        val editor = prefs.edit()
        for (cookie in cookies) editor.putString(key(cookie), encode(cookie))
        editor.apply()
    }

    override fun removeAll(cookies: Collection<Cookie>) {
        if (cookies.isEmpty()) return
        val editor = prefs.edit()
        for (cookie in cookies) editor.remove(key(cookie))
        editor.apply()
    }

    private fun origin(cookie: Cookie): HttpUrl =
        HttpUrl.Builder().scheme(if (cookie.secure) "https" else "http").host(cookie.domain).build()

    private fun key(cookie: Cookie) = "${cookie.domain}|${cookie.path}|${cookie.name}"

    // toString() gives the Set-Cookie form (domain only for domain cookies, path, expires, flags);
    // parsing it against a URL on the cookie's own domain restores the same cookie.
    private fun encode(cookie: Cookie) = "${origin(cookie)}\n$cookie"

    private fun decode(value: String): Cookie? {
        val newline = value.indexOf('\n')
        if (newline < 0) return null
        val url = value.substring(0, newline).toHttpUrlOrNull() ?: return null
        return Cookie.parse(url, value.substring(newline + 1))
    }
}
