/*
 * Two small helpers; millisToSeconds truncates, so 1999 gives 1.
 */
package com.dradavo.plusauth2

object Utilities {
    fun isNullOrEmpty(string: String?): Boolean = string == null || string.isEmpty()

    fun millisToSeconds(timeMillis: Long): Long = timeMillis / 1000
}
