package com.dradavo.plusauth2

import android.os.Bundle
import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * Click listener that holds the values MyFragment.handleClick needs and passes them along with the
 * clicked view.
 */
class MyFragmentExternalSyntheticLambda0(
    private val text: String,
    private val siteIdRef: Ref.IntRef,
    private val bundle: Bundle,
    private val textView: TextView,
    private val targetView: View,
    private val fragment: MyFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        MyFragment.handleClick(text, siteIdRef, bundle, textView, targetView, fragment, view)
    }
}
