/*
 * Turns player and podcast actions into Firebase Analytics events. Each public track method picks
 * an event name (streaming_player, podcast or podcast_player) and passes the action, the source
 * and an optional podcast to log, which builds the parameter bundle. One shared instance is
 * created on first request.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Logs the player events to Firebase Analytics.
 */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        log("streaming_player", action, source, null, context);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String source, Context context) {
        log("podcast", action, source, podcast, context);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        // The enum constant's name becomes the action, so a pause is logged as action=AUDIO_PAUSE.
        log("podcast_player", event.name(), source, podcast, context);
    }

    private void log(String name, String action, String source, Podcast podcast, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        // Without a podcast the bundle holds only action and source, and a null source is still
        // put in.
        if (podcast != null) {
            bundle.putString("podcast_title", podcast.getTitle());
        }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }
}
