package com.zaldarel.swifttask.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.zaldarel.swifttask.model.builder.NotificationBuilder

/**
 * This receiver is responsible for creating and showing the steady notification, if permitted in
 * the steady notification settings.
 */

class CreateSteadyNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        if (pref.getBoolean("steady_notification", true) && context != null) {
            NotificationBuilder.buildAndPublishSteadyNotification(context)
        }
    }

}
