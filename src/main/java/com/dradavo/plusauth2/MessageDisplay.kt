/*
 * Shows a text message as a Snackbar anchored to a given view, with a short, long or indefinite
 * duration. Each method silently returns when the view is null.
 */
package com.dradavo.plusauth2

import android.view.View
import com.google.android.material.snackbar.Snackbar

//Snackbarでメッセージを表示する

class MessageDisplay {
    companion object {
        fun showMessageShort(view: View?, message: String) {
            view ?: return //viewがnullの時は何もしないで戻る。
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
        }

        fun showMessageLong(view: View?, message: String) {
            view ?: return
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
        }

        /**
         * LENGTH_INDEFINITE keeps the Snackbar on screen until it is dismissed or replaced by
         * another one.
         */
        fun showMessagePermanent(view: View?, message: String) {
            view ?: return
            Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).show()
        }
    }
}
