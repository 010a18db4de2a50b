package com.privinor.ostthorragnarok;

/**
 * How remote tracks are played.
 */
public enum StreamType {
    STREAM
}
