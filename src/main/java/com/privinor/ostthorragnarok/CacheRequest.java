package com.privinor.ostthorragnarok;

// A cache request waiting for the cache service; the activity only holds and clears it.
public class CacheRequest {
}
