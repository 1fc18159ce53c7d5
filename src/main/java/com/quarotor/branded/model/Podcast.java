/*
 * A stored podcast episode: its id, the audio URL that the player opens and that the selected
 * podcast is looked up by, its title, and the id of the playlist that groups it.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {
    private String podcastId;
    private String podcastURL;
    private String title;
    /** The id of the PodcastPlaylist it belongs to. */
    private String playlistId;

    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
