/*
 * Stand-in for the ffmpeg library for Android, which no registry here serves: it runs the machine's
 * ffmpeg program (the system property "ffmpeg", else ffmpeg on the PATH) in a background thread
 * and calls the handlers on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();
    private volatile boolean running;

    /**
     * The context is ignored in this stub; the library builds its instance from it.
     */
    public static FFmpeg getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Unlike the library, which throws FFmpegNotSupportedException on a device whose CPU it does
     * not support, this stub never throws it and only reports through the handler whether running
     * the program with -version succeeds.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        run(new String[]{"-version"}, false, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String output) {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String output) {
                handler.onFailure();
            }
        });
    }

    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException();
        }
        running = true;
        handler.onStart();
        run(cmd, true, handler);
    }

    /** Runs ffmpeg on the arguments; each line it prints goes to onProgress, then its outcome. */
    private void run(String[] args, boolean isCommand, ExecuteBinaryResponseHandler handler) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<String> command = new ArrayList<>(Arrays.asList(args));
            command.add(0, System.getProperty("ffmpeg", "ffmpeg"));
            StringBuilder output = new StringBuilder();
            int exitCode;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; output.append(line).append('\n')) {
                    final String progress = line;
                    mainThread.post(() -> handler.onProgress(progress));
                }
                exitCode = process.waitFor();
            } catch (Exception e) {
                output.append(e);
                exitCode = -1;
            }
            final boolean success = exitCode == 0;
            if (isCommand) {
                running = false;
            }
            mainThread.post(() -> {
                if (success) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }).start();
    }
}
