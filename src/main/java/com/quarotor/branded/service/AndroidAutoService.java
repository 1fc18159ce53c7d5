/*
 * Exposes the app's live stream and stored podcasts to media browser clients such as a car
 * display, and turns their transport commands into intents for StreamService or PodcastService.
 * onCreate sets up a media session and publishes its token, reusing the session kept on the
 * application object if one exists, and registers a media button receiver that onDestroy
 * unregisters. Browsing builds a root with a playable Listen Live item and, when playlists are
 * stored in Realm, a browsable Podcasts item. Play, pause, stop and media button callbacks pick
 * the target service from the application's current player type and playing flags.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * Media IDs for the browse tree. Any other parent ID reaching onLoadChildren is passed to
     * PodcastService, and any other ID reaching playAndroidAuto is looked up as a podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    protected MediaControllerCompat mController;
    protected MediaSessionCompat mSession;

    /**
     * Custom action names handled in onCustomAction, which forwards them to PodcastService as
     * backward and forward player actions.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    private MediaSessionCompat.Token mSessionToken;
    /**
     * Kept so onDestroy can unregister the same instance that setupMediaSession registered.
     */
    private MediaButtonIntentReceiver mediaButtonIntentReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    /**
     * Order matters here: the session must exist before its token is read for the controller and
     * for setSessionToken, which gives browser clients the session they control. The session is
     * stored on the application object only when none exists, so a later instance of this service
     * reuses it instead of creating a second one.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this,
                0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mediaPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        }
        else
            mSession = BrandedApplication.getContext().getmSession();
        // If the controller can't be built, the error is only printed, mController keeps its
        // previous value and setup continues.
        try {
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // These flags tell the framework to send media buttons and transport controls to the
        // callback set below.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);
        mSession.setCallback(mMediaSessionCallback);
        mediaButtonIntentReceiver = new MediaButtonIntentReceiver();
        // This runtime registration lives only as long as this service and is separate from the
        // receiver component passed to the session.
        registerReceiver(mediaButtonIntentReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
    }

    @Override
    public void onDestroy() {
        // Only the receiver is undone here; the shared session stays on the application object and
        // is not released.
        unregisterReceiver(mediaButtonIntentReceiver);
        super.onDestroy();
    }

    /**
     * Each transport callback sends an intent through the resume, stop or play helpers. It logs an
     * analytics event with a car source only when Utility.isCarUiMode reports car mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            // track android auto analytics
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            // track android auto analytics
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        // Stop is handled the same as pause and is logged as a pause event.
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            // track android auto analytics
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: "+mediaId);
            playAndroidAuto(mediaId);
            // track android auto analytics
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // The query is ignored: a search just resumes whichever player is current.
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");

            resumeAndroidAuto();
            // track android auto analytics
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // Both known actions target PodcastService even when the live stream is the current
        // player; any other custom action does nothing.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.kats945.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            }
            else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.kats945.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            }
        }

        // Only key-down events are acted on, so a press is handled once and not again on release.
        // Returning true marks the button as consumed; anything else returns false without calling
        // the superclass handler.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = event.getKeyCode();

                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // Play/pause toggles on whether the current player is playing, using
                        // isPodcastPlaying for podcasts and isPlaying otherwise. For example, with
                        // the live stream current and isPlaying true, it stops the stream and logs
                        // a pause.
                        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS
                                ? BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        }
                        else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        stopAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        resumeAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        stopAndroidAuto();
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Receives media button broadcasts while the service is registered. It keeps the last key
     * event in a field, prints its action and calls abortBroadcast, which stops lower-priority
     * receivers from getting an ordered broadcast.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                this.event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A broadcast without a key event returns before abortBroadcast, so it is passed
                // on.
                if (this.event == null) {
                    return;
                }

                try {
                    System.out.println(this.event.getAction());

                } catch (Exception e) {
                }

                abortBroadcast();
            }
        }
    }

    /**
     * Every client gets the same root, with no check of the package name or uid.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new MediaBrowserServiceCompat.BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Playlists are queried before the branch so both the root branch and the podcasts branch
        // can use them.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);
        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder listenLiveBuilder = new MediaDescriptionCompat.Builder();
            listenLiveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            listenLiveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            listenLiveBuilder.setTitle("Listen Live");
            mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // The Podcasts folder appears only when at least one playlist is stored; with zero
            // playlists the root holds only Listen Live.
            if (playlists.size() > 0) {
                MediaDescriptionCompat.Builder playlistBuilder = new MediaDescriptionCompat.Builder();
                playlistBuilder.setMediaId(PODCASTS_MEDIA_ID);
                playlistBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                playlistBuilder.setTitle("Podcasts");
                mediaItems.add(new MediaBrowserCompat.MediaItem(playlistBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            // Realm is closed before sendResult; the items hold only constant strings and decoded
            // bitmaps, not Realm objects.
            realm.close();
            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            // On this branch and the next, realm and result go to PodcastService, and neither is
            // closed or sent here.
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
        } else {
            // Any parent ID other than the two constants is passed through to PodcastService to
            // build its items.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    /**
     * The live item starts the stream. Any other media ID is looked up as a Podcast's podcastId,
     * and on a match its URL becomes the selected podcast URL before PodcastService is told to
     * play remotely.
     */
    private void playAndroidAuto(String mediaId) {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.kats945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                // Play is sent only if getSelectedPodcast returns non-null after the URL is set.
                // An unknown ID or a null selection does nothing besides closing Realm.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                    intent.setAction("com.quarotor.kats945.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                }
            }
            realm.close();
        }
    }

    /**
     * Play goes to PodcastService when the current player is PODCASTS and to StreamService for
     * every other player type. It doesn't check whether something is already playing.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.kats945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        }
        else {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.kats945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        }
    }

    /**
     * Unlike resume, stop is sent only when the current player is playing: PODCASTS with
     * isPodcastPlaying, or LISTENLIVE with isPlaying. Any other combination sends nothing, so a
     * repeated pause has no effect.
     */
    private void stopAndroidAuto() {
        if ((BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) && (BrandedApplication.getContext().isPodcastPlaying())) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.kats945.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        }
        else if ((BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) && (BrandedApplication.getContext().isPlaying())) {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.kats945.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        }
    }

    /**
     * Publishes a session state with position 0 and speed 1.0. While playing, only the stop action
     * is offered; while stopped, only play, so clients show one matching control.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat playbackStateCompat;
        if (isPlaying) {
            playbackStateCompat = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        } else {
            playbackStateCompat = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }
        mSession.setPlaybackState(playbackStateCompat);
    }

    /**
     * A player that loads the URL and calls onPrepared once it can start, or null when the URL
     * can't be loaded.
     */
    protected MediaPlayer preparePlayer(String url, MediaPlayer.OnPreparedListener onPrepared) {
        // prepareAsync returns at once and the listener runs later, so the returned player may not
        // be ready yet; start it from onPrepared.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            // The player is released before returning null, so a source that failed to load
            // doesn't keep its native resources.
            player.release();
            return null;
        }
        player.setOnPreparedListener(onPrepared);
        player.prepareAsync();
        return player;
    }

    /**
     * Keeps a player in the foreground with a notification whose one button broadcasts Stop while
     * it plays, or Play while it is stopped, to the given receiver. A stopped player leaves the
     * foreground and its notification stays.
     */
    protected void showPlayerNotification(int id, String title, boolean isPlaying, Class<? extends BroadcastReceiver> receiver) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists doesn't add a second one, so this can run on
        // every update.
        manager.createNotificationChannel(new NotificationChannel("player", getString(R.string.player_channel), NotificationManager.IMPORTANCE_LOW));
        Intent button = new Intent(this, receiver).setAction(isPlaying ? "com.quarotor.kats945.BROADCAST_PLAYER_STOP" : "com.quarotor.kats945.BROADCAST_PLAYER_PLAY");
        Notification notification = new NotificationCompat.Builder(this, "player")
                .setSmallIcon(isPlaying ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .addAction(0, getString(isPlaying ? R.string.stop : R.string.play),
                        PendingIntent.getBroadcast(this, id, button, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        // startForeground runs even when stopped, so the notification is posted under the same ID;
        // STOP_FOREGROUND_DETACH then ends foreground state while leaving it shown.
        startForeground(id, notification);
        if (!isPlaying) {
            stopForeground(STOP_FOREGROUND_DETACH);
        }
    }
}
