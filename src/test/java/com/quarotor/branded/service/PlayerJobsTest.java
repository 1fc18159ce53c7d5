/*
 * Robolectric tests of the players as a car head unit, media buttons and notification buttons use
 * them. Each test acts through CarHost and then checks the service starts that were queued, which
 * are also delivered to StreamService or PodcastService. It also checks the shared state in
 * BrandedApplication, the media session's playback state and the analytics lines written to the
 * log. Each test gets a new CarHost and a new application, whose onCreate runs Realm.init, so the
 * store and the state start empty.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.service.CarHost.EPISODE_URL;
import static com.quarotor.branded.service.CarHost.events;
import static com.quarotor.branded.service.CarHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private final CarHost host = new CarHost();

    /**
     * deliverStarts also runs the starts, so each call both checks the queue and moves the players
     * forward; no arguments means nothing may have been started.
     */
    private void assertStarts(String... expected) {
        assertEquals(List.of(expected), host.deliverStarts());
    }

    /**
     * Sends the first action of the last foreground notification, the play and stop toggle in
     * these tests; idle lets the broadcast reach its receiver.
     */
    private static void pressNotificationButton(AndroidAutoService player) throws Exception {
        shadowOf(player).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
    }

    private String playbackState() {
        PlaybackStateCompat state = host.car.mController.getPlaybackState();
        // Reduces the session state to two words: any state other than STATE_PLAYING reads as
        // stopped, and only an action mask of exactly ACTION_STOP reads as offers stop.
        return (state.getState() == PlaybackStateCompat.STATE_PLAYING ? "playing" : "stopped")
                + (state.getActions() == PlaybackStateCompat.ACTION_STOP ? ", offers stop" : ", offers play");
    }

    /**
     * A media-button intent in the form the system sends; it is used both on the session callback
     * and as an ordered broadcast.
     */
    private static Intent key(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void podcastNotificationButtonsDoNothingWithoutASelectedPodcast() {
        // With no podcast selected, neither podcast button may start a service or log an event.
        for (String action : new String[] {"BROADCAST_PLAYER_PLAY", "BROADCAST_PLAYER_STOP"}) {
            host.app.sendBroadcast(new Intent("com.quarotor.kats945." + action).setClass(host.app, NotificationPodcastPlayerBroadcastReceiver.class));
        }
        idle();
        assertStarts();
        assertEquals(List.of(), events());
    }

    @Test
    public void carBrowsesListenLiveAndThePlaylists() {
        // Before any data exists the root lists only Listen Live; the Podcasts folder appears once
        // playlists are stored.
        assertEquals(List.of("listenLiveMediaId Listen Live playable"), host.browse("rootMediaId"));
        host.storeSamples();
        assertEquals(List.of("listenLiveMediaId Listen Live playable", "podcastsMediaId Podcasts browsable"), host.browse("rootMediaId"));
        // The playlists were stored p2 first, yet p1 Mornings is listed first, so the list does
        // not follow the order they were stored in.
        assertEquals(List.of("p1 Mornings browsable", "p2 Talk browsable"), host.browse("podcastsMediaId"));
        assertEquals(List.of("e1 Episode 1 playable"), host.browse("p1"));
        // An unknown parent gives an empty list, not an error.
        assertEquals(List.of(), host.browse("unknown"));
    }

    @Test
    public void carPlaysFromTheList() {
        host.storeSamples();
        host.session.onPlayFromMediaId("listenLiveMediaId", null);
        assertStarts("StreamService PLAY");
        host.session.onPlayFromMediaId("unknown", null);
        // An unknown media id starts nothing.
        assertStarts();
        host.session.onPlayFromMediaId("e1", null);
        assertStarts("PodcastService PLAY_REMOTE");
        // Playing an episode also selects it, so getSelectedPodcast finds it by URL.
        assertEquals("Episode 1", host.app.getSelectedPodcast().getTitle());
        assertTrue(host.app.isPodcastPlaying());
    }

    @Test
    public void carTransportControlsGoToTheCurrentPlayer() {
        // With nothing played yet, pause starts nothing, while play falls back to the stream.
        host.session.onPause();
        assertStarts();
        host.session.onPlay();
        assertStarts("StreamService PLAY");
        host.session.onStop();
        assertStarts("StreamService STOP");
        // Outside car mode these three controls log nothing.
        assertEquals(List.of(), events());

        host.storeSamples();
        host.session.onPlayFromMediaId("e1", null);
        host.deliverStarts();
        // Car mode is turned on only after the episode has started, so only the pause and play
        // below are logged.
        host.app.getSystemService(UiModeManager.class).enableCarMode(0);
        host.session.onPause();
        assertStarts("PodcastService STOP");
        // A search with any query resumes the current player.
        host.session.onPlayFromSearch("anything", null);
        assertStarts("PodcastService PLAY");
        // The podcast's pause and play are logged under streaming_player with source android auto.
        assertEquals(List.of("streaming_player action=pause source=android auto",
                "streaming_player action=play source=android auto"), events());
    }

    @Test
    public void carJumpsMoveThePodcast30Seconds() {
        host.storeSamples();
        host.session.onPlayFromMediaId("e1", null);
        host.deliverStarts();
        // Reads the private player to check its position directly.
        MediaPlayer player = ReflectionHelpers.getField(host.podcasts.get(), "player");
        assertTrue(player.isPlaying());
        List<Integer> positions = new ArrayList<>();
        for (String action : new String[] {"jumpForward30", "jumpBack30"}) {
            host.session.onCustomAction(action, null);
            host.deliverStarts();
            positions.add(player.getCurrentPosition());
        }
        // 0 + 30 000 = 30 000 ms, then 30 000 - 30 000 = 0, both within the 45 000 ms episode.
        assertEquals(List.of(30000, 0), positions);
    }

    @Test
    public void mediaButtonsOnTheSessionToggleTheStream() {
        // With no current player, the play/pause key turns the stream on and then off; each
        // handled key returns true.
        assertTrue(host.session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertStarts("StreamService PLAY");
        assertTrue(host.session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertStarts("StreamService STOP");
        assertEquals(List.of("streaming_player action=play source=lock screen",
                "streaming_player action=pause source=lock screen"), events());

        // Key-up events and keys other than media keys are not handled, so the callback returns
        // false.
        assertFalse(host.session.onMediaButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertFalse(host.session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        host.storeSamples();
        host.session.onPlayFromMediaId("e1", null);
        host.deliverStarts();
        // With the podcast current, play/pause pauses it and KEYCODE_MEDIA_PLAY resumes it.
        assertTrue(host.session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertStarts("PodcastService STOP");
        assertTrue(host.session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertStarts("PodcastService PLAY");
    }

    @Test
    public void mediaButtonReceiverAbortsTheBroadcast() {
        // A lower-priority receiver records what gets past the app's media-button receiver; an
        // empty list shows that the ordered broadcast was aborted.
        List<Intent> later = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // -1 ranks this receiver below the default priority of 0.
        filter.setPriority(-1);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later.add(intent);
            }
        }, filter);
        host.app.sendOrderedBroadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY), null);
        idle();
        assertEquals(List.of(), later);
    }

    @Test
    public void notificationButtonsReachThePlayersAndTheSessionFollows() throws Exception {
        host.session.onPlay();
        host.deliverStarts();
        // After play, the session reports playing and offers only stop.
        assertEquals("playing, offers stop", playbackState());
        pressNotificationButton(host.stream.get());
        assertStarts("StreamService STOP");
        assertFalse(host.app.isPlaying());
        assertEquals("stopped, offers play", playbackState());
        // Stopping the stream also takes its service out of the foreground.
        assertTrue(shadowOf(host.stream.get()).isForegroundStopped());
        pressNotificationButton(host.stream.get());
        assertStarts("StreamService PLAY");
        assertTrue(host.app.isPlaying());

        host.storeSamples();
        host.session.onPlayFromMediaId("e1", null);
        host.deliverStarts();
        // Kept so the test can check that pause and resume act on the same player instance.
        MediaPlayer player = ReflectionHelpers.getField(host.podcasts.get(), "player");
        pressNotificationButton(host.podcasts.get());
        assertStarts("PodcastService STOP");
        assertFalse(player.isPlaying());
        assertEquals("stopped, offers play", playbackState());
        pressNotificationButton(host.podcasts.get());
        assertStarts("PodcastService PLAY");
        assertTrue(player.isPlaying());
        assertEquals("playing, offers stop", playbackState());
        // The stream buttons log streaming_player with source lock screen; each podcast button
        // logs a podcast event with a null source and a podcast_player event, both carrying the
        // title.
        assertEquals(List.of("streaming_player action=pause source=lock screen", "streaming_player action=play source=lock screen",
                "podcast action=pause podcast_title=Episode 1 source=null",
                "podcast_player action=AUDIO_PAUSE podcast_title=Episode 1 source=lock screen",
                "podcast action=play podcast_title=Episode 1 source=null",
                "podcast_player action=AUDIO_PLAYBACK podcast_title=Episode 1 source=lock screen"), events());
    }
}
