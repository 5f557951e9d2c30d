/*
 * Builds a dialog that shows the progress layout with one line of text. Callers get an instance
 * from a factory method, which stores the text in the fragment arguments, and onCreateDialog reads
 * it back into the inflated view.
 */
package com.dradavo.plusauth2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class ProgressDialog : DialogFragment() {
    companion object {
        fun newInstance(message: String): ProgressDialog {
            val dialog = ProgressDialog()
            val args = Bundle()
            args.putString("message", message)
            // The arguments Bundle is kept when the system recreates the fragment, so the message
            // comes back too.
            dialog.arguments = args
            return dialog
        }
        fun newInstanceForConnect(): ProgressDialog {
            return newInstance("通信中…")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the fragment was made without a factory method.
        val message = requireArguments().getString("message")
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_progress, null)
        view.findViewById<TextView>(R.id.progress_message).text = message
        builder.setView(view)
        return builder.create()
    }
}
