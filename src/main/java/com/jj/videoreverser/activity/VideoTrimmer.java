/*
 * Lets the user pick a segment of a video in a trimmer view, then runs a chain of FFmpeg commands
 * on it and opens VideoViewActivity with the reversed result. The chain is to cut the segment into
 * a tmp_ file, shrink it to vid.mp4, then reverse that into a Rev_ file. Each command starts the
 * next one from its success callback, so they run strictly one after another, and a failure stops
 * the chain. Output paths are kept in fields so the next step can find its input. A network
 * receiver shows or hides the banner ad as connectivity changes.
 */
package com.jj.videoreverser.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdView;
import com.jj.videoreverser.R;
import com.jj.videoreverser.VideoViewActivity;
import com.jj.videoreverser.utils.VideoControl;
import com.jj.videoreverser.videotrim.interfaces.OnTrimVideoListener;
import com.jj.videoreverser.videotrim.utils.TrimVideoUtils;
import com.jj.videoreverser.videotrim.view.K4LVideoTrimmerNew;

import java.io.File;

public class VideoTrimmer extends BaseActivity implements OnTrimVideoListener {
    /**
     * Trimmer view; this activity registers itself as its listener, so trim events arrive through
     * the OnTrimVideoListener callbacks below.
     */
    private K4LVideoTrimmerNew mVideoTrimmer;
    /**
     * Shown by onTrimStarted and dismissed on any command failure, on the final success, or on
     * cancel.
     */
    private ProgressDialog progressDialog;
    FFmpeg ffmpeg;
    long durationInMs;
    /**
     * Rev_ output of the reverse step; reversSucsess passes its path to VideoViewActivity.
     */
    private File outputPath;
    /**
     * Always the fixed vid.mp4 file: written by either compress step and read as the input of the
     * reverse step.
     */
    private File outputPath1;
    private String videoInputPath;
    private String videoInputPath1;
    private String videoInputfile;
    /**
     * videooutputPath holds the tmp_ file written by the cut step, which executeCompressCutCommand
     * reads as its input.
     */
    String videooutputPath, compresspath, compresspath1;
    String extension;
    private AdView mAdView;

    Preferenc pref;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_trimmer);
        pref = new Preferenc(getApplicationContext());

        ffmpeg = FFmpeg.getInstance(this);
        // Loading starts here so the binary can be ready before the user finishes trimming; a load
        // failure ends the activity through the unsupported-device dialog.
        loadFFMpegBinary();

        // The source video comes only from the VideoPath extra; without it, videoInputPath stays
        // null and the toast below is shown.
        if (getIntent().getStringExtra("VideoPath") != null) {
            videoInputPath = getIntent().getExtras().getString("VideoPath");
            durationInMs = VideoControl.getDuration(this, Uri.parse(videoInputPath));
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.apply_loader));
        progressDialog.setCancelable(false);

        mAdView = findViewById(R.id.adView);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered only after mAdView is looked up, because the receiver dereferences mAdView.
        // Unregistered in onDestroy.
        this.registerReceiver(networkStateReceiver, filter);

        mVideoTrimmer = findViewById(R.id.videotrimmer);

        if (videoInputPath == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_video_file), Toast.LENGTH_SHORT).show();

        } else {
            // Keeps the text from the last dot, e.g. ".mp4" for "/x/clip.mp4".
            extension = videoInputPath.substring(videoInputPath.lastIndexOf("."));
            if (mVideoTrimmer != null) {
                mVideoTrimmer.setMaxDuration(150);
                mVideoTrimmer.setOnTrimVideoListener(this);
                mVideoTrimmer.setVideoURI(Uri.parse(videoInputPath));
                mVideoTrimmer.setVideoInformationVisibility(true);
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Plays the slide-out animation for the finish that has just been requested.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg) {
            // "noConnectivity" is the extra name ConnectivityManager uses. It defaults to false,
            // so a broadcast without it counts as connected and shows the banner.
            boolean status = arg.getBooleanExtra("noConnectivity", false);
            if (!status) {
                showBannerAds(mAdView);
            } else {
                mAdView.setVisibility(View.GONE);
            }
        }
    };


    @Override
    public void onTrimStarted() {
        // The dialog stays up across all the chained commands until one fails or the reverse step
        // finishes.
        progressDialog.show();
    }

    /**
     * Static, so the formatted start and end times of the last trim remain readable from other
     * classes after this activity is gone.
     */
    public static String mStartPosition, mEndPosition;

    @Override
    public void getPosition(int startPosition, int endPosition, boolean audioFound) {

        // Turns the millisecond positions into display strings through
        // TrimVideoUtils.stringForTime.
        mStartPosition = TrimVideoUtils.stringForTime(startPosition);
        mEndPosition = TrimVideoUtils.stringForTime(endPosition);

        if (audioFound) {
            // Both branches start the same cut command, whether or not the video has audio.
            executeCutVideoCommand(startPosition, endPosition);

        } else {

            executeCutVideoCommand(startPosition, endPosition);
        }
    }

    @Override
    public void getResult(final Uri uri) {
        Log.e("CrashlyticsCore", "uri videoInputPath" + uri.toString());
        // The URI text is handed to FFmpeg directly as its input path. The cut step is skipped and
        // the chain enters at the compress step.
        videoInputPath1 = uri.toString();
        executeCompressResultCommand();
    }

    private void executeCompressResultCommand() {

        // The fixed name means each run overwrites the last vid.mp4, which "-y" permits without a
        // prompt.
        outputPath1 = new File(makeSubAppFolder(makeAppFolder("VideoReverse"), "video") + "/vid.mp4");
        compresspath = outputPath1.toString();
        // Scales to 480 pixels wide with an even height that keeps the aspect ratio. It drops
        // audio ("-an") and encodes MPEG-4 at 5000k, which keeps frames small for the reverse
        // filter, since that filter buffers the whole clip.
        final String[] complexCommand1 = {"-y", "-i", videoInputPath1, "-vf", "scale=480:-2", "-an", "-vcodec", "mpeg4", "-b:v", "5000k", outputPath1.getPath()};
        // runOnUiThread runs the task at once when already on the UI thread, or posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                execFFmpegBinary1(complexCommand1);
            }
        });
    }

    private void execFFmpegBinary1(final String[] command1) {
        try {
            // If another FFmpeg command is still running, execute throws. That case is only
            // logged, so no later step starts.
            ffmpeg.execute(command1, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    // Ends the chain here; the reverse step only starts from onSuccess.
                    progressDialog.dismiss();
                    Log.e("CrashlyticsCore", "FAILED with output : " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("CrashlyticsCore", "SUCCESS with output : " + s);
                    // Success of either compress step leads to the reverse step through
                    // compressSucsess.
                    compressSucsess(outputPath1.getPath());
                }

                @Override
                public void onProgress(String s) {
                    Log.e("CrashlyticsCore", "progress : " + s);
                    progressDialog.setMessage("Video Reversing...");
                }

                @Override
                public void onStart() {
                    Log.d("CrashlyticsCore", "Started command : ffmpeg " + command1);
                    progressDialog.setMessage("Video Reversing...");

                }

                @Override
                public void onFinish() {
                    Log.d("CrashlyticsCore", "Finished command : ffmpeg " + command1);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.e("CrashlyticsCore", "execFFmpegBinary: " + e);
            e.printStackTrace();
        }
    }

    /**
     * The path argument is not used; the reverse step reads outputPath1 itself.
     */
    private void compressSucsess(String path) {
        executeReverseCommand();

    }

    // Reverses the compressed clip into a new Rev_ file
    private void executeReverseCommand() {
        // The timestamp gives each reversed result its own Rev_ file, unlike the reused vid.mp4.
        outputPath = new File(makeSubAppFolder(makeAppFolder("VideoReverse"), "video") + "/Rev_" + System.currentTimeMillis() + ".mp4");
        // Reverses the frame order without audio and forces 25 fps. Setting bitrate, minrate and
        // maxrate all to 5000k holds the video near a constant 5000k.
        final String[] complexCommand2 = {"-y", "-i", outputPath1.getPath(), "-vf", "reverse", "-an", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", outputPath.getPath()};
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                execFFmpegBinary2(complexCommand2);
            }
        });
    }

    private void execFFmpegBinary2(final String[] command2) {
        try {
            ffmpeg.execute(command2, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    progressDialog.dismiss();
                    Log.e("CrashlyticsCore", "FAILED with output : " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("CrashlyticsCore", "SUCCESS with output : " + s);
                    // Opens the viewer before the dialog is dismissed. onFinish dismisses it again
                    // on either outcome.
                    reversSucsess(outputPath.getPath());
                    progressDialog.dismiss();
                }

                @Override
                public void onProgress(String s) {
                    Log.e("CrashlyticsCore", "progress : " + s);
                    progressDialog.setMessage("Video Reversing...");
                }

                @Override
                public void onStart() {
                    Log.d("CrashlyticsCore", "Started command : ffmpeg " + command2);
                    progressDialog.setMessage("Video Reversing...");
                }

                @Override
                public void onFinish() {
                    Log.d("CrashlyticsCore", "Finished command : ffmpeg " + command2);
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.e("CrashlyticsCore", "execFFmpegBinary: " + e);
            e.printStackTrace();
        }
    }

    private void reversSucsess(String path) {

        // Stores the current paths under keys path, path1, path2, path4 and path5 through pref,
        // then reloads the same fields from those keys.
        pref.putString("path", videoInputPath);
        pref.putString("path1", videooutputPath);
        pref.putString("path2", videoInputPath1);
        pref.putString("path4", compresspath);
        pref.putString("path5", compresspath1);

        videoInputPath = pref.getString("path");
        videooutputPath = pref.getString("path1");
        videoInputPath1 = pref.getString("path2");
        compresspath = pref.getString("path4");
        compresspath1 = pref.getString("path5");

        final Intent intent = new Intent(VideoTrimmer.this, VideoViewActivity.class);
        // The viewer receives the Rev_ file under the same VideoPath extra that this activity
        // reads.
        intent.putExtra("VideoPath", outputPath.getPath());
        startActivity(intent);


    }

    private void executeCutVideoCommand(int startMs, int endMs) {

        // A new tmp_ name each time, so earlier cut files are not overwritten.
        videooutputPath = makeSubAppFolder(makeAppFolder("VideoReverse"), "video") + "/tmp_" + System.currentTimeMillis() + ".mp4";

        // Positions are integer-divided to whole seconds. For startMs 12500 and endMs 27800, this
        // gives "-ss 12" and "-t 15", so fractions of a second are dropped. Putting "-ss" before
        // "-i" makes FFmpeg seek in the input.
        final String[] complexCommand = {"-ss", "" + startMs / 1000, "-y", "-i", videoInputPath, "-t", "" + (endMs - startMs) / 1000,
                "-filter:v", "scale=480:-2", "-vcodec", "mpeg4", "-b:v", "2097152", "-b:a", "48000", "-ar", "22050", videooutputPath};
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                execFFmpegBinary(complexCommand);
            }
        });
    }

    private void showUnsupportedExceptionDialog() {
        // Not cancelable, and OK finishes the activity, so the user cannot stay on a screen whose
        // FFmpeg cannot run.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.device_not_supported))
                .setMessage(getResources().getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();

    }

    private void loadFFMpegBinary() {


        try {
            // FFmpeg.getInstance is already called in onCreate; this only covers a null instance.
            if (ffmpeg == null) {
                Log.d("CrashlyticsCore", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    // Both a load failure reported by the callback and FFmpegNotSupportedException
                    // lead to the same dialog.
                    progressDialog.dismiss();
                    showUnsupportedExceptionDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("CrashlyticsCore", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        } catch (Exception e) {
            // Other exceptions are only logged, leaving the activity open with the binary possibly
            // not loaded.
            Log.d("CrashlyticsCore", "EXception no controlada : " + e);
        }
    }

    private void execFFmpegBinary(final String[] command) {

        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    progressDialog.dismiss();
                    Log.e("CrashlyticsCore", "FAILED with output : " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("CrashlyticsCore", "SUCCESS with output : " + s);
                    // The cut output in videooutputPath moves on to the compress step.
                    executeCompressCutCommand();
                }

                @Override
                public void onProgress(String s) {
                    Log.e("CrashlyticsCore", "progress : " + s);
                    progressDialog.setMessage("Video Reversing...");
                }

                @Override
                public void onStart() {
                    Log.d("CrashlyticsCore", "Started command : ffmpeg " + command);
                    progressDialog.setMessage("Video Reversing...");
                }

                @Override
                public void onFinish() {
                    Log.d("CrashlyticsCore", "Finished command : ffmpeg " + command);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.e("CrashlyticsCore", "execFFmpegBinary: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Same shrink as executeCompressResultCommand, but its input is the freshly cut tmp_ file
     * instead of the URI from getResult.
     */
    private void executeCompressCutCommand() {

        outputPath1 = new File(makeSubAppFolder(makeAppFolder("VideoReverse"), "video") + "/vid.mp4");
        compresspath = outputPath1.toString();
        final String[] complexCommand1 = {"-y", "-i", videooutputPath, "-vf", "scale=480:-2", "-an", "-vcodec", "mpeg4", "-b:v", "5000k", outputPath1.getPath()};
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                execFFmpegBinary1(complexCommand1);
            }
        });
    }

    @Override
    public void cancelAction() {
        // The dialog is checked for null before it is dismissed, and the trimmer is destroyed
        // before the activity finishes.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        mVideoTrimmer.destroy();
        finish();
    }

    @Override
    public void onError(String message) {
        // Trimmer errors are only logged; the progress dialog is not touched here.
        Log.d("Error", message);
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            // Forwards the pause to the ad view before the activity pauses, and the resume after
            // it resumes.
            mAdView.pause();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            // The ad view is destroyed first, then the receiver registered in onCreate is removed.
            mAdView.destroy();
        }
        super.onDestroy();
        unregisterReceiver(networkStateReceiver);
    }
}
