/* Stand-in for the libffmpeg library for Android: declared by FFmpeg.loadBinary. */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
