package com.qualevan.liriklaguostikatancinta.donate;

/**
 * Where a loaded track plays from: a file of the audio cache, or the track's own file or URL.
 */
final class LoadResult {
    final String source;
    /**
     * True exactly when source differs from the track's own file.
     */
    final boolean cached;

    LoadResult(String source, boolean cached) {
        this.source = source;
        this.cached = cached;
    }
}
