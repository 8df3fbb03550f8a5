package com.dramelix.SebastianYatraSinInternet;

/**
 * How remote tracks are played; this app streams them.
 */
public enum StreamMode {
    /**
     * This is the single constant, and PodcastPreferences returns it for every context.
     */
    STREAM
}
