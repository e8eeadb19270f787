package com.appyet.entity.mediastore;

/** A row of the media list: type 0 is a folder header, 1 a media file. */
public class MediaStoreItem {
    public int type;
    public String name;
    public String path;
    /** Milliseconds. */
    public long duration;
    public String thumbnailUrl;
}
