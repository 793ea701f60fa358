/* Stand-in for the libffmpeg library for Android: the handler of FFmpeg.loadBinary, see FFmpeg. */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onSuccess() {
    }

    public void onFailure() {
    }
}
