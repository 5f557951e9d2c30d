// Stand-in for the third-party persistent cookie jar library the app imports (not available in
// this build). Keeps every cookie in an in-memory cache and the persistent ones in a persistor,
// from which the jar is filled when it is created.
package com.franmontiel.persistentcookiejar

import com.franmontiel.persistentcookiejar.cache.CookieCache
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PersistentCookieJar(private val cache: CookieCache, private val persistor: CookiePersistor) : CookieJar {
    init {
        cache.addAll(persistor.loadAll())
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        val (persistent, session) = cookies.partition { it.persistent }
        persistor.saveAll(persistent)
        // A session cookie that replaces a stored persistent one must not come back after a restart.
        persistor.removeAll(session)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val expired = ArrayList<Cookie>()
        val matching = ArrayList<Cookie>()
        val it = cache.iterator()
        while (it.hasNext()) {
            val cookie = it.next()
            if (cookie.expiresAt < now) {
                expired += cookie
                it.remove()
            } else if (cookie.matches(url)) {
                matching += cookie
            }
        }
        if (expired.isNotEmpty()) persistor.removeAll(expired)
        return matching
    }
}
