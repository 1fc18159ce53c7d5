/*
 * A stored playlist, an id and a title, which podcasts point to through their playlistId.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {
    private String id;
    private String title;

    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
