package com.jj.videoreverser.videotrim.interfaces;

import android.net.Uri;

/**
 * What K4LVideoTrimmerNew reports: Save (a range, or the whole video as a ready clip), Cancel and
 * a preview that can't be played.
 */
public interface OnTrimVideoListener {
    void onTrimStarted();

    void getPosition(int startPosition, int endPosition, boolean audioFound);

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
