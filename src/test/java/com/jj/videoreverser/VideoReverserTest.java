/*
 * Robolectric tests that drive the app as a user would. Most build a real clip with the host's
 * ffmpeg, register it with the media store and metadata shadows through launch, then tap, drag and
 * wait on the trimmer. They check its dialogs, started activities, stored preferences and the
 * reversed file's frames. Handler callbacks from background ffmpeg runs are posted to the main
 * looper, so waitFor idles it while polling. The host needs ffmpeg and ffprobe on the PATH.
 */
package com.jj.videoreverser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore.Video.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.jj.videoreverser.activity.Preferenc;
import com.jj.videoreverser.activity.VideoTrimmer;
import com.jj.videoreverser.videotrim.utils.TrimVideoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Each job, run as a user runs it, then the rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoReverserTest {

    /**
     * Fails the test on a nonzero exit. Stdout is read in full before waitFor so the child cannot
     * block on a full pipe, and stderr is dropped so warnings stay out of the returned text.
     */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        return output;
    }

    /** The host's part: media store, media metadata and picker know the video. Returns the launcher's start. */
    static Intent launch(File video) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put(Media.DISPLAY_NAME, video.getName());
        Uri picked = resolver.insert(Media.EXTERNAL_CONTENT_URI, row);
        Cursor cursor = resolver.query(picked, new String[]{Media.DATA}, null, null, null);
        cursor.moveToFirst();
        // The inserted row's DATA column names the path the launcher will read back, so the video
        // is copied there.
        File copy = new File(cursor.getString(0));
        cursor.close();
        copy.getParentFile().mkdirs();
        // Files.copy with no options fails when the target already exists, so each launch needs a
        // fresh media-store path.
        Files.copy(video.toPath(), copy.toPath());
        // With csv=p=0 ffprobe prints one codec type per stream, then the format duration in
        // seconds on the last line, as video, audio, 4.000000, which becomes "4000" ms below.
        String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration",
                "-of", "csv=p=0", video.getPath()).trim();
        ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                "" + Math.round(Double.parseDouble(probe.substring(probe.lastIndexOf('\n') + 1)) * 1000));
        // Only an audio stream gives "yes"; otherwise null is registered, and the trimmer treats
        // anything but "yes" as no audio.
        ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO,
                probe.contains("audio") ? "yes" : null);
        // setupActivity runs onCreate, so MainActivity has already asked for the picker;
        // receiveResult answers it with the inserted row, and MainActivity then starts the
        // trimmer.
        ShadowActivity launcher = shadowOf(Robolectric.setupActivity(MainActivity.class));
        launcher.receiveResult(launcher.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent trimmer = launcher.getNextStartedActivity();
        launcher.clearNextStartedActivities();
        return trimmer;
    }

    /**
     * Polls every 20 ms for up to 60 s, idling the main looper each time so callbacks posted from
     * background threads, such as the FFmpeg handlers, get to run.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The trimmer on a clip that ffmpeg makes; by default 4 s at 25 fps, 60 times brighter each second. */
    private static ActivityController<VideoTrimmer> open(String source) throws Exception {
        // createTempFile leaves an empty file at the path, so ffmpeg needs -y to overwrite it.
        File clip = File.createTempFile("clip", ".mp4");
        run("ffmpeg", "-y", "-f", "lavfi", "-i", source, clip.getPath());
        return Robolectric.buildActivity(VideoTrimmer.class, launch(clip)).setup();
    }

    private static VideoTrimmer open() throws Exception {
        return open("color=s=64x64:d=4:r=25,format=yuv420p,geq=lum='T*60':cb=128:cr=128").get();
    }

    /**
     * The accessibility set-progress action reports a user change, so the trimmer's range rules
     * run as for a drag.
     */
    private static void drag(VideoTrimmer trimmer, int seekBar, int ms) {
        Bundle arguments = new Bundle();
        arguments.putFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE", ms);
        trimmer.findViewById(seekBar).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, arguments);
    }

    private static String range(VideoTrimmer trimmer) {
        return ((TextView) trimmer.findViewById(R.id.textTimeSelection)).getText().toString();
    }

    /**
     * Save must open a ProgressDialog at once, and the helper returns only after that dialog is
     * dismissed.
     */
    private static void save(VideoTrimmer trimmer) throws Exception {
        trimmer.findViewById(R.id.btSave).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> !progress.isShowing());
    }

    private static File result(VideoTrimmer trimmer) {
        Intent intent = shadowOf(trimmer).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        File reversed = new File(intent.getStringExtra("VideoPath"));
        assertTrue(reversed.getPath().matches(".*/VideoReverse/video/Rev_\\d+\\.mp4") && reversed.isFile());
        return reversed;
    }

    private static ShadowVideoView preview(VideoTrimmer trimmer) {
        return shadowOf((VideoView) trimmer.findViewById(R.id.video_loader));
    }

    @Test
    public void launcherOpensTrimmerOnPickedVideo() throws Exception {
        assertTrue(new File(open().getIntent().getStringExtra("VideoPath")).isFile());
    }

    @Test
    public void trimmerShowsVideoAndLoadsFfmpeg() throws Exception {
        VideoTrimmer trimmer = open();
        waitFor(() -> ShadowLog.getLogsForTag("CrashlyticsCore").stream().anyMatch(log -> log.msg.endsWith("Loaded")));
        // A 4 s clip gives mDuration 4000, so the first range is 0 to 4000 ms, printed as 00:00
        // and 00:04.
        assertEquals("00:00 - 00:04 (00:04)", range(trimmer));
        assertTrue(trimmer.findViewById(R.id.textTimeSelection).isShown());
        assertEquals(trimmer.getIntent().getStringExtra("VideoPath"), preview(trimmer).getVideoURIString());
    }

    @Test
    public void trimmerWithoutVideoShowsToast() {
        // Both a null intent and one without VideoPath must give the toast and leave the screen
        // open.
        for (Intent intent : new Intent[] {null, new Intent().putExtra("Other", 1)}) {
            VideoTrimmer trimmer = Robolectric.buildActivity(VideoTrimmer.class, intent).setup().get();
            assertEquals("invalid video file", ShadowToast.getTextOfLatestToast());
            assertFalse(trimmer.isFinishing());
        }
    }

    @Test
    public void savingRangeReversesIt() throws Exception {
        VideoTrimmer trimmer = open();
        // Keeps 1 s to 3 s of the clip: 2 s, or 50 frames at 25 fps.
        drag(trimmer, R.id.handlerStart, 1000);
        drag(trimmer, R.id.handlerEnd, 3000);
        save(trimmer);
        String[] brightness = run("ffprobe", "-v", "error", "-f", "lavfi", "movie=" + result(trimmer) + ",signalstats",
                "-show_entries", "frame_tags=lavfi.signalstats.YAVG", "-of", "csv=p=0").split("\n");
        // Reversed, the first frame is the one near 2.96 s, lum 2.96 * 60 ≈ 178, and the last is
        // the one at 1 s, lum 60; the tolerance of 10 allows for encoding.
        assertEquals(50, brightness.length);
        assertEquals(178, Double.parseDouble(brightness[0]), 10);
        assertEquals(60, Double.parseDouble(brightness[49]), 10);
        // After a cut, path1 names a temporary tmp_<digits>.mp4 file.
        assertTrue(new Preferenc(trimmer).getString("path1").matches(".*/tmp_\\d+\\.mp4"));
    }

    @Test
    public void savingWholeVideoSkipsTheCut() throws Exception {
        VideoTrimmer trimmer = open();
        save(trimmer);
        result(trimmer);
        // With the whole range kept, the picked file itself is stored as path2 and no cut file is
        // stored as path1.
        assertEquals(trimmer.getIntent().getStringExtra("VideoPath"), new Preferenc(trimmer).getString("path2"));
        assertNull(new Preferenc(trimmer).getString("path1"));
    }

    @Test
    public void cancelReleasesPreviewAndCloses() throws Exception {
        VideoTrimmer trimmer = open();
        trimmer.findViewById(R.id.btCancel).performClick();
        // The preview must end stopped and the screen finishing.
        assertEquals(ShadowVideoView.STOP, preview(trimmer).getCurrentVideoState());
        assertTrue(trimmer.isFinishing());
    }

    @Test
    public void backClosesWithSlide() throws Exception {
        VideoTrimmer trimmer = open();
        trimmer.onBackPressed();
        assertTrue(trimmer.isFinishing());
        assertEquals(R.anim.slide_from_left, shadowOf(trimmer).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_to_right, shadowOf(trimmer).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void resultScreenPlaysItsVideo() {
        ViewGroup content = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("VideoPath", "/Rev_1.mp4")).setup().get().findViewById(android.R.id.content);
        // VideoViewActivity's VideoView is its whole content, so it is the first child of
        // android.R.id.content.
        ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
        assertEquals("/Rev_1.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void failingFfmpegRunDismissesDialog() throws Exception {
        VideoTrimmer trimmer = open();
        // Overwrites the picked file with one byte. The shadow metadata still gives 4 s, so the
        // whole range is saved and ffmpeg fails on the file; the dialog must still close and no
        // result screen may open.
        Files.write(new File(trimmer.getIntent().getStringExtra("VideoPath")).toPath(), new byte[1]);
        save(trimmer);
        assertNull(shadowOf(trimmer).getNextStartedActivity());
    }

    @Test
    public void missingFfmpegShowsDeviceNotSupported() throws Exception {
        // A path with no program makes the FFmpeg stub's process start throw, which loadBinary
        // then reports through onFailure.
        System.setProperty("ffmpeg", "/no/ffmpeg");
        try {
            VideoTrimmer trimmer = open();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(trimmer.getString(R.string.device_not_supported), shadowOf(dialog).getTitle());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(trimmer::isFinishing);
        } finally {
            // Cleared even when the test fails, so later tests find ffmpeg on the PATH again.
            System.clearProperty("ffmpeg");
        }
    }

    @Test
    public void bannerFollowsConnectivityAndScreen() throws Exception {
        // A 1 s clip is enough, since only the banner is checked.
        ActivityController<VideoTrimmer> controller = open("color=d=1");
        View banner = controller.get().findViewById(R.id.adView);
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A connectivity broadcast without noConnectivity must show the banner; with
        // noConnectivity true it must hide it.
        RuntimeEnvironment.getApplication().sendBroadcast(connectivity);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        RuntimeEnvironment.getApplication().sendBroadcast(connectivity.putExtra("noConnectivity", true));
        waitFor(() -> banner.getVisibility() == View.GONE);
        // After the full lifecycle no receiver for the connectivity action may remain, so the
        // trimmer must unregister the one that drove the banner.
        controller.pause().resume().pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(connectivity).isEmpty());
    }

    @Test
    public void unplayablePreviewIsLogged() throws Exception {
        // Calls the preview's error listener, set in K4LVideoTrimmerNew, with what = 1; its
        // onError message must reach the log under the tag Error.
        preview(open()).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Something went wrong reason : 1", ShadowLog.getLogsForTag("Error").get(0).msg);
    }

    /** At most 150 s: moving one end drags the other; only the whole video is a ready clip. */
    @Test
    public void rangeRules() throws Exception {
        // A 160 s clip at 1 fps. The first range already stops at 150000 ms, so the 150 s limit is
        // in place when the video is set.
        VideoTrimmer trimmer = open("color=s=32x4:d=160:r=1").get();
        assertEquals("00:00 - 02:30 (02:30)", range(trimmer));
        // Moving the end to 160000 gives 160000 - 0 > 150000, so setRange pulls the start to
        // 10000.
        drag(trimmer, R.id.handlerEnd, 160000);
        assertEquals("00:10 - 02:40 (02:30)", range(trimmer));
        // Moving the start to 0 gives 160000 - 0 > 150000 again, so the end follows back to
        // 150000.
        drag(trimmer, R.id.handlerStart, 0);
        assertEquals("00:00 - 02:30 (02:30)", range(trimmer));
        save(trimmer);
        // The range 0 to 150000 is not the whole 160000 ms, so Save takes the getPosition path,
        // and the trimmer's static mEndPosition must then read "02:30".
        assertEquals("02:30", VideoTrimmer.mEndPosition);
    }

    @Test
    public void stringForTimeFormats() {
        // 3600000 ms is 3600 s, or 1 hour, 0 minutes and 0 seconds, so the hour form is used.
        assertEquals("1:00:00", TrimVideoUtils.stringForTime(3600000));
    }
}
