package com.obvevik.filter.host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Host part that Robolectric's player leaves out: the video size, which a device's player reads
 * from the stream. Here it is the width and height that Host.media registered for the player's
 * data source (0 without a data source or without them).
 */
@Implements(MediaPlayer.class)
public class ShadowSizedMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected int getVideoWidth() {
        return registered(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return registered(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    /**
     * Asks a new retriever, pointed at the player's data source, for the key, so the player
     * reports whatever the retriever holds for that source.
     */
    private int registered(int key) {
        if (getDataSource() == null) return 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ((ShadowMediaMetadataRetriever) Shadow.extract(retriever)).setDataSource(getDataSource());
        String value = retriever.extractMetadata(key);
        // A registered value that is not a decimal integer throws NumberFormatException here.
        return value != null ? Integer.parseInt(value) : 0;
    }
}
