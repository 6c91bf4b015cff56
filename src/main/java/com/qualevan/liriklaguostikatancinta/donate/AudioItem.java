package com.qualevan.liriklaguostikatancinta.donate;

/**
 * One track of a playlist: its title and description, the file or URL it plays from and its type.
 */
final class AudioItem {
    /** The type of a live stream, which has no tags to read. */
    static final String TYPE_STREAM = "stream";

    final String title;
    final String description;
    final String file;
    final String type;

    AudioItem(String title, String description, String file, String type) {
        this.title = title;
        this.description = description;
        this.file = file;
        this.type = type;
    }

    /**
     * The constant comes first, so a null type counts as not a stream.
     */
    boolean isStream() {
        return TYPE_STREAM.equals(type);
    }
}
