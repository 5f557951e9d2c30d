/*
 * Shares one single-thread dispatcher and makes coroutine scopes that run on it, so work started
 * through either runs one task at a time on the same background thread. Each read of
 * coroutineScope builds a new scope whose exception handler logs uncaught failures.
 */
package com.dradavo.plusauth2

import android.content.ContentValues
import android.util.Log
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher

class RealmExecutor {
    companion object {
        /**
         * Built once, when the companion object is first used, and shared by every scope and by
         * dispatcher.
         */
        private val singleThreadDispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val coroutineScope: CoroutineScope
            get() {
                val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
                    override fun handleException(context: CoroutineContext, exception: Throwable) {
                        Log.e(ContentValues.TAG, "例外キャッチ ${exception.stackTraceToString()}")
                    }
                }
                // Each read makes a new Job, so cancelling one returned scope leaves scopes from
                // other reads running.
                return CoroutineScope(Job() + singleThreadDispatcher + coroutineExceptionHandler)
            }
        val dispatcher: CoroutineDispatcher
            get() {
                return singleThreadDispatcher
            }
    }
}
