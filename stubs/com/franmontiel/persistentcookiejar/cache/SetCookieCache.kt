// Stand-in for the third-party persistent cookie jar library's in-memory cache (not available in
// this build). A cookie replaces an earlier one with the same name, domain and path.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

/** The jar's in-memory cookie store; its iterator supports remove(). */
interface CookieCache : MutableIterable<Cookie> {
    fun addAll(cookies: Collection<Cookie>)
}

class SetCookieCache : CookieCache {
    private data class Identity(val name: String, val domain: String, val path: String)

    private val cookies = LinkedHashMap<Identity, Cookie>()

    override fun addAll(cookies: Collection<Cookie>) {
        for (cookie in cookies) {
            val id = Identity(cookie.name, cookie.domain, cookie.path)
            this.cookies.remove(id) // re-insert so the newest cookie comes last
            this.cookies[id] = cookie
        }
    }

    override fun iterator(): MutableIterator<Cookie> = cookies.values.iterator()
}
