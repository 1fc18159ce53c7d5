/*
 * Drives one session from start to finish and prints what each step caused. It stores the samples,
 * turns on car mode so that events are logged with source android auto, browses the three levels,
 * plays the stream and then an episode, pauses, and presses the stream notification's button. Each
 * line shows the service starts that were delivered and the shared player state, and the analytics
 * come last.
 */
package com.quarotor.branded.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: a car head unit and the notification tray driving the app, printing what they see.
 * Run it with: mvn -q test -Dtest=CarHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class CarHostExample {
    private final CarHost host = new CarHost();

    private void print(String what, Object value) {
        System.out.println(what + ": " + value + "  [player " + host.app.getCurrentPlayer()
                + ", stream playing " + host.app.isPlaying() + ", podcast playing " + host.app.isPodcastPlaying() + "]");
    }

    @Test
    public void drive() throws Exception {
        host.storeSamples();
        host.app.getSystemService(UiModeManager.class).enableCarMode(0);
        print("root", host.browse("rootMediaId"));
        print("Podcasts", host.browse("podcastsMediaId"));
        print("Mornings", host.browse("p1"));
        host.session.onPlayFromMediaId("listenLiveMediaId", null);
        print("play Listen Live starts", host.deliverStarts());
        host.session.onPlayFromMediaId("e1", null);
        print("play Episode 1 starts", host.deliverStarts());
        // Pause goes to the podcast player, which became current when Episode 1 started.
        host.session.onPause();
        print("pause starts", host.deliverStarts());
        // Takes the first action of the stream's last foreground notification; sending its
        // PendingIntent queues a broadcast that idle then delivers.
        shadowOf(host.stream.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        CarHost.idle();
        print("the stream notification's Stop starts", host.deliverStarts());
        print("analytics", CarHost.events());
    }
}
