/*
 * Logs each outgoing OkHttp request and its response through Logger, then passes the response back
 * unchanged. Before the call goes down the chain it logs the URL, method and headers. After the
 * call returns it logs the elapsed time, status code, headers and message.
 */
package com.dradavo.plusauth2

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        // System.nanoTime is monotonic, so only the difference from the second reading taken below
        // means anything.
        val nanoTime: Long= System.nanoTime()

        Logger.info("OkHttp", "requestURL : ${request.url} start time :${nanoTime}")
        Logger.info("OkHttp", "requestMETHOD : ${request.method}")
        Logger.info("OkHttp", "requestHEADERS : ${request.headers}")

        // Only note that credentials are present; never write their value to the log
        if (request.header("Authorization") != null) {
            Logger.info("OkHttp", "Authorization : <redacted>")
        }

        // Hands the request to the rest of the chain and waits for its response. If this throws,
        // the exception propagates and none of the response lines are logged.
        val response: Response = chain.proceed(request)

        val nanoTime2: Long= System.nanoTime()
        // The difference is logged in raw nanoseconds. For example, 1500000 means 1.5 ms.
        Logger.info("OkHttp", "requestURL : ${request.url} time taken to process :${nanoTime2-nanoTime}")

        Logger.info("OkHttp", "responseCODE : ${response.code}")
        Logger.info("OkHttp", "responseHEADERS : ${response.headers}")
        Logger.info("OkHttp", "responseMESSAGE : ${response.message}")

        return response
    }
}
