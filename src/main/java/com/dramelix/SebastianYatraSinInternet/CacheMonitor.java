package com.dramelix.SebastianYatraSinInternet;

/**
 * Watches the audio cache for the screen; nothing uses it beyond holding the field.
 */
public class CacheMonitor {
}
