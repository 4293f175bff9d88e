package ru.cyravik.app

import android.content.Context
import android.util.Log

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event is only written to
 * the log, nothing is sent anywhere.
 */
object AppAnalytics {

    private const val TAG = "AppAnalytics"

    fun init(ctx: Context, appKey: String) {
        Log.i(TAG, "init ${ctx.packageName} (key ${appKey.length} chars)")
    }

    fun loginViaTelegram(success: Boolean, username: String? = null) {
        Log.i(TAG, "login_telegram success=$success username=$username")
    }

    fun chooseRegion(regionId: Int, name: String) {
        Log.i(TAG, "choose_region id=$regionId name=$name")
    }
}
