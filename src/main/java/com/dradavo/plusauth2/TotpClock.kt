package com.dradavo.plusauth2

import android.content.Context
import android.preference.PreferenceManager

/**
 * The clock TOTP codes are computed on: the system time plus a correction in whole minutes, which
 * is kept in the app's SharedPreferences so that it survives a restart.
 */
class TotpClock(context: Context?) {
    private val preferences = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }
    private var memoryCorrection = 0

    var timeCorrectionMinutes: Int
        get() = preferences?.getInt(PREF_KEY_TIME_CORRECTION_MINUTES, 0) ?: memoryCorrection
        set(minutes) {
            memoryCorrection = minutes
            preferences?.edit()?.putInt(PREF_KEY_TIME_CORRECTION_MINUTES, minutes)?.apply()
        }

    fun nowMillis(): Long = System.currentTimeMillis() + timeCorrectionMinutes * 60000L

    companion object {
        const val PREF_KEY_TIME_CORRECTION_MINUTES = "timeCorrectionMinutes"
    }
}
