/*
 * Implemented by callers that want a track's parsed tag details.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * Receives the track info read from a track, or null when there is none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
    }
