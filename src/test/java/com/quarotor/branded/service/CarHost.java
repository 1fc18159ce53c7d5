package com.quarotor.branded.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the tests and the example: the store's data, a car head unit's browser,
 * the system that hands service starts to the players, and ShadowMediaPlayer as the device.
 */
class CarHost {
    static final String EPISODE_URL = "http://localhost:8000/episode1.mp3";

    final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    final ServiceController<StreamService> stream = Robolectric.buildService(StreamService.class).create();
    final ServiceController<PodcastService> podcasts = Robolectric.buildService(PodcastService.class).create();
    // Created last, so it handles the shared session's transport controls.
    final AndroidAutoService car = Robolectric.setupService(AndroidAutoService.class);
    final MediaSessionCompat.Callback session = ReflectionHelpers.getField(car, "mMediaSessionCallback");
    private MediaBrowserCompat browser;

    CarHost() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new ShadowMediaPlayer.MediaInfo(-1, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_URL), new ShadowMediaPlayer.MediaInfo(45000, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores two playlists, given out of title order, with a podcast each. */
    void storeSamples() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new PodcastPlaylist("p2", "Talk"));
        realm.copyToRealm(new PodcastPlaylist("p1", "Mornings"));
        realm.copyToRealm(new Podcast("e1", EPISODE_URL, "Episode 1", "p1"));
        realm.copyToRealm(new Podcast("e2", "http://localhost:8000/episode2.mp3", "Episode 2", "p2"));
        realm.commitTransaction();
    }

    /** Connects the way a head unit does, on first use, and lists parentId's items. */
    List<String> browse(String parentId) {
        if (browser == null) {
            ComponentName component = new ComponentName(app, AndroidAutoService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(component, car.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
            browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
            browser.connect();
            idle();
            shadowOf(app).clearStartedServices();
        }
        List<String> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                children.forEach(item -> items.add(item.getMediaId() + " " + item.getDescription().getTitle()
                        + (item.isPlayable() ? " playable" : "") + (item.isBrowsable() ? " browsable" : "")));
            }
        });
        idle();
        browser.unsubscribe(parentId);
        return items;
    }

    /** Hands each service start that was asked for to its player, as the system does. */
    List<String> deliverStarts() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            boolean toStream = intent.getComponent().getClassName().equals(StreamService.class.getName());
            started.add((toStream ? "StreamService " : "PodcastService ") + intent.getAction().replace("com.quarotor.kats945.ACTION_PLAYER_", ""));
            (toStream ? stream : podcasts).withIntent(intent).startCommand(0, 0);
        }
        idle();
        return started;
    }

    /** The analytics events logged since the last call. */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(item -> events.add(item.msg));
        ShadowLog.clear();
        return events;
    }
}
