package com.privinor.ostthorragnarok;

import java.io.Serializable;

/**
 * The cache's record of one uri.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    public String path = "";
    public int progress;
    // Code given with the last status (setStatusWithCode)
    public int code;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
