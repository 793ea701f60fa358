/* Stand-in for the libffmpeg library for Android: thrown by FFmpeg.execute while a command runs. */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
}
