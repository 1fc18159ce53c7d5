/*
 * Plays the live stream in the foreground. A PLAY intent creates one MediaPlayer for the
 * stream_url resource, which starts as soon as it is prepared, and a STOP intent releases it.
 * After each command, setPlaying updates the shared application state and the media session, and
 * the notification is refreshed with whether a player exists.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream from the stream_url setting: ACTION_PLAYER_PLAY starts it and
 * ACTION_PLAYER_STOP stops it.
 */
public class StreamService extends AndroidAutoService {
    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.quarotor.kats945.ACTION_PLAYER_PLAY".equals(intent.getAction())) {
            // A second PLAY while a player exists keeps that player, so the stream is not
            // reopened.
            if (player == null) {
                player = preparePlayer(getString(R.string.stream_url), MediaPlayer::start);
            }
            setPlaying(player != null);
        } else if ("com.quarotor.kats945.ACTION_PLAYER_STOP".equals(intent.getAction())) {
            // Stopping releases the player instead of pausing it, so the next PLAY opens the live
            // stream again.
            release();
            setPlaying(false);
        }
        // Started with startForegroundService, so stopping needs the foreground call too.
        showPlayerNotification(NOTIFICATION_ID, getString(R.string.listen_live), player != null, NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void setPlaying(boolean isPlaying) {
        // Only PLAY claims currentPlayer.
        if (isPlaying) {
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        }
        BrandedApplication.getContext().setPlaying(isPlaying);
        toggleMediaPlaybackState(isPlaying);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
