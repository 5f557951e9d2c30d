/*
 * Shows a fixed alert dialog with a title, a message and three buttons.
 */
package com.dradavo.plusauth2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class PlusAuthDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("タイトル")
            .setMessage("ここにメッセージを入力します")
            .setPositiveButton("OK") { dialog, which -> }
            .setNegativeButton("キャンセル", null)
            .setNeutralButton("あとで", null)
        return builder.create()
    }
}
