/*
 * Records in shared preferences when an update last ran and reports whether a day has passed since
 * then. getInstance must run first, because it stores the application context and preferences in
 * the companion, replacing them on each call, and both instance methods read them from there.
 */
package com.devs.chineseappfinder.utils

import android.content.Context
import android.content.SharedPreferences

class AppSession private constructor() {
    private var editor: SharedPreferences.Editor? = null

    private val TAG = javaClass.simpleName

    fun isUpdateTime(): Boolean {
        val TIME_MILLIS_PER_DAY = (1000 * 60 * 60 * 24).toLong()
        val currentMillis: Long = System.currentTimeMillis()
        // With no preferences or no saved value this is 0, so the check below returns true; at
        // exactly 24 hours it still returns false because the comparison is strict.
        val svMillis: Long = sharedPref?.getLong("isUpdateTime", 0L) ?: 0L
        //현재시간에서 저장된시간을 뺀값이 1일(24시간)이 지났으면, true(업데이트 해야할 시간)
        return currentMillis - svMillis > TIME_MILLIS_PER_DAY
    }
    fun setUpdateTime() {
        sharedPref?.edit()?.apply {
            putLong("isUpdateTime", System.currentTimeMillis())
            commit()
        }
    }


    companion object {
        private const val PREFS_NAME = "com.devs.gkquizbank"

        private var appSession: AppSession? = null
        private var context: Context? = null

        private var sharedPref: SharedPreferences? = null
        @JvmStatic
        fun getInstance(mContext: Context): AppSession? {
            context = mContext.applicationContext
            sharedPref = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (appSession == null) {
                synchronized(AppSession::class.java) {
                    appSession = AppSession()
                }
            }
            return appSession
        }


    }
}
