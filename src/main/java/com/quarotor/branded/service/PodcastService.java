/*
 * Plays podcast episodes in the foreground, driven by intents. onStartCommand reads the selected
 * podcast from the application, acts on the intent's action, and then refreshes the notification.
 * start creates the MediaPlayer and release clears it together with the prepared flag, and play,
 * pause and seeks touch the player only after preparation has finished. setPlaying copies the
 * state into the shared application fields and the media session. The static helpers build the
 * Android Auto browse lists from the store.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast: ACTION_PLAYER_PLAY_REMOTE from the start, ACTION_PLAYER_PLAY
 * resumes, ACTION_PLAYER_STOP pauses, ACTION_PLAYER_BACKWARD / _FORWARD jump 30 s.
 */
public class PodcastService extends AndroidAutoService {
    private static final int NOTIFICATION_ID = 2;
    /**
     * 30 000 ms; carJumpsMoveThePodcast30Seconds expects positions 30000 and then 0.
     */
    private static final int JUMP_MILLIS = 30 * 1000;

    private MediaPlayer player;
    private boolean prepared;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // String.valueOf turns a null action into "null", which matches no case, so the switch
        // does not throw on it and the notification is still refreshed.
        switch (String.valueOf(intent.getAction())) {
            // Restarts from the beginning even when a player already exists; a podcast must be
            // selected, since start reads its URL.
            case "com.quarotor.kats945.ACTION_PLAYER_PLAY_REMOTE":
                start(podcast);
                break;
            case "com.quarotor.kats945.ACTION_PLAYER_PLAY":
                if (player == null) {
                    start(podcast);
                } else {
                    // While preparation is still running, start() is skipped; setPlaying(true)
                    // sets the flag that the prepare callback checks, so playback begins when
                    // preparation ends.
                    if (prepared) {
                        player.start();
                    }
                    setPlaying(true);
                }
                break;
            case "com.quarotor.kats945.ACTION_PLAYER_STOP":
                // prepared is true only while a player exists, so it also guards against a null
                // player; stopping during preparation clears the flag, so the callback will not
                // start playback.
                if (prepared && player.isPlaying()) {
                    player.pause();
                }
                setPlaying(false);
                break;
            case "com.quarotor.kats945.ACTION_PLAYER_BACKWARD":
                seekBy(-JUMP_MILLIS);
                break;
            case "com.quarotor.kats945.ACTION_PLAYER_FORWARD":
                seekBy(JUMP_MILLIS);
                break;
        }
        // Started with startForegroundService, so pausing needs the foreground call too.
        showPlayerNotification(NOTIFICATION_ID, podcast == null ? null : podcast.getTitle(),
                BrandedApplication.getContext().isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class);
        // The system will not recreate the service with a null intent after killing it, which
        // getAction above depends on.
        return START_NOT_STICKY;
    }

    private void start(Podcast podcast) {
        // Frees any earlier player first, so two episodes never play at once.
        release();
        // The listener runs when preparation completes and starts playback only if podcastPlaying
        // is still true, so a STOP that arrived in the meantime takes effect.
        player = preparePlayer(podcast.getPodcastURL(), mediaPlayer -> {
            prepared = true;
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                mediaPlayer.start();
            }
        });
        // If preparePlayer returns null, the state is set to not playing.
        setPlaying(player != null);
    }

    /** Moves the position, not before the start or past the end. */
    private void seekBy(int millis) {
        if (prepared) {
            // Clamped to the range 0 to duration: in a 45 000 ms episode at 0, back gives max(0,
            // -30000) = 0; at 30 000, forward gives min(45000, 60000) = 45000.
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + millis)));
        }
    }

    private void setPlaying(boolean isPlaying) {
        // Only a start claims currentPlayer; a pause leaves it, so a later play still reaches the
        // podcast player, as carTransportControlsGoToTheCurrentPlayer checks.
        if (isPlaying) {
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        }
        BrandedApplication.getContext().setPodcastPlaying(isPlaying);
        toggleMediaPlaybackState(isPlaying);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            // Reset so that later commands do not touch the released player until a new one is
            // prepared.
            prepared = false;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player's resources when the service ends.
        release();
        super.onDestroy();
    }

    /** One browsable item per playlist, in the given order; closes the realm and sends the result. */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists,
                                                        List<MediaItem> mediaItems, Context context) {
        // Items keep the order of the playlists as they are passed in.
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(item(playlist.getId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE));
        }
        // The playlists have been read by now; the realm is closed before the result is sent, so
        // the caller must not use it afterwards.
        realm.close();
        result.sendResult(mediaItems);
    }

    /** One playable item per podcast of the playlist parentId; closes the realm and sends the result. */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm,
                                                       String parentId, List<MediaItem> mediaItems, Context context) {
        // A parentId with no podcasts gives an empty list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            // The podcast id becomes the media id, which a play-from-media-id request later hands
            // back (e1 plays Episode 1 in the tests).
            mediaItems.add(item(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaItem item(String mediaId, String title, int flags) {
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
