/*
 * Click listener that keeps the values captured at construction and, on each click, passes them
 * along with the clicked view to MyFragment.handleClick.
 */
package com.dradavo.plusauth2

import android.os.Bundle
import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

class StatusButtonClickListener(
    private val uuid: String,
    private val siteIdRef: Ref.IntRef,
    private val bundle: Bundle,
    private val statusButton: TextView,
    private val view: View,
    private val fragment: MyFragment
) : View.OnClickListener {
    override fun onClick(clicked: View) {
        MyFragment.handleClick(uuid, siteIdRef, bundle, statusButton, view, fragment, clicked)
    }
}
