/*
 * Reads a video's length in ms from its metadata for the trimmer's seek bars.
 */
package com.jj.videoreverser.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class VideoControl {

    /**
     * The video's length in ms, 0 when it is not known.
     */
    public static long getDuration(Context context, Uri uri) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing value, a bad number and an unreadable source all give 0, so callers cannot
            // tell them from an empty video.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException | IOException e) {
            return 0;
        }
    }
}
