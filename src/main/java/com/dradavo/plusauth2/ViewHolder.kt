/*
 * Holds the title, description and delete button views of one list row.
 */
package com.dradavo.plusauth2

import android.widget.ImageButton
import android.widget.TextView

data class ViewHolder(
    val titleView: TextView,
    val descriptionView: TextView,
    var deleteIcon: ImageButton
)
