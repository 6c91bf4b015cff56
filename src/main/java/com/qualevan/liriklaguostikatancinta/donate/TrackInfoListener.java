package com.qualevan.liriklaguostikatancinta.donate;

/**
 * Told the tags of a track once they have been read.
 */
interface TrackInfoListener {
    /**
     * Fields for missing tags arrive as "", never null.
     */
    void onTrackInfo(TrackInfo info);
}
