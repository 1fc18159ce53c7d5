/*
 * Turns the notification's stop and play broadcasts into stop and play commands for
 * PodcastService, acting only while the application has a selected podcast. After starting the
 * service it logs two analytics events: a general podcast pause or play, and a player event whose
 * source is the lock screen. Both events take the podcast from BrandedApplication's current
 * selection, so the service and the analytics see the same shared state.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // Handle podcast player broadcasts
        if (intent.getAction().equals("com.quarotor.kats945.BROADCAST_PLAYER_STOP")) {
            // all good and stop the service
            if (BrandedApplication.getContext().getSelectedPodcast() == null)
                return;

            Intent serviceIntent = new Intent(context, PodcastService.class);
            serviceIntent.setAction("com.quarotor.kats945.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(context, serviceIntent);
            // The selected podcast is read again for each tracking call rather than kept in a
            // local, so each event uses whatever the application holds at that moment.
            Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
        else if (intent.getAction().equals("com.quarotor.kats945.BROADCAST_PLAYER_PLAY")) {
            // The play branch applies the same rule as stop: with no selected podcast, nothing is
            // started or logged.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.kats945.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }

        }
    }
}
