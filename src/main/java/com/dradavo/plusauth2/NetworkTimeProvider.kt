package com.dradavo.plusauth2

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network time from the Date header of an HTTP HEAD request to a time source.
 */
object NetworkTimeProvider {
    /** The time source; a setting, so that it can point elsewhere. */
    var timeSourceUrl = "https://www.google.com/"

    @Throws(IOException::class)
    fun getNetworkTime(): Long {
        val request = Request.Builder().url(timeSourceUrl).head().build()
        OkHttpClient.Builder().addNetworkInterceptor(LoggingInterceptor()).build().newCall(request).execute().use { response ->
            return response.headers.getDate("Date")?.time ?: throw IOException("No Date header from $timeSourceUrl")
        }
    }
}
