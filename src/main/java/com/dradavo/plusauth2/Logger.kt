/*
 * Thin wrapper over android.util.Log with one method per log level. Each method takes a nullable
 * message and logs the text "null" in its place, so callers can pass nullable values directly.
 * error also passes the exception, so its stack trace is logged with the message.
 */
package com.dradavo.plusauth2

import android.util.Log

class Logger {

    companion object {

        fun error(tag: String, msg: String?, e: Exception) {
            // エラーログ
            if(msg != null)  Log.e(tag, msg, e)
            else Log.e(tag, "null", e)
        }

        fun warn(tag: String, msg: String?) {
            // 可能性があるエラーログ＞注意フラグ
            if(msg != null)  Log.w(tag, msg)
            else Log.w(tag, "null")
        }

        fun info(tag: String, msg: String?) {
            // 主要なデータログ＞状況把握用
            if(msg != null)  Log.i(tag, msg)
            else Log.i(tag, "null")
        }

        fun debug(tag: String, msg: String?) {
            // デバッグ時確認用　ログ
            if(msg != null)  Log.d(tag, msg)
            else Log.d(tag, "null")
        }

        fun verbose(tag: String, msg: String?) {
            // 不具合診断時のみ必要な冗長ログ
            if(msg != null)  Log.v(tag, msg)
            else Log.v(tag, "null")
        }
    }
}
