/*
 * Turns the player notification's stop and play broadcasts into commands for the live stream
 * service. Each recognized broadcast starts StreamService as a foreground service with the
 * matching player action, then records a pause or play analytics event whose source is the lock
 * screen. Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning early on a missing context or intent means nothing is started or tracked.
        if (context == null || intent == null) {
            return;
        }

        // Handle stream player broadcasts
        if (intent.getAction().equals("com.quarotor.kats945.BROADCAST_PLAYER_STOP")) {
            // all good and stop the service
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.kats945.ACTION_PLAYER_STOP");
            // The stop command also goes through startForegroundService. ContextCompat uses
            // startForegroundService on Android O and later and plain startService below that.
            ContextCompat.startForegroundService(context, serviceIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        }
        else if (intent.getAction().equals("com.quarotor.kats945.BROADCAST_PLAYER_PLAY")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.kats945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, serviceIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }

}
