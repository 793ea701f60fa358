/*
 * Preview plus range picker: setVideoURI reads the duration and audio flag, sizes both seek bars
 * to the duration and selects from 0 as far as the max duration allows. User drags go through
 * setRange, which clamps the range, sets both bars and writes the time text. Save sends the
 * untouched source to getResult or the chosen start, end and audio flag to getPosition. The limit
 * takes effect only in setRange, so setMaxDuration belongs before setVideoURI, and the listener is
 * called unchecked, so it must be set before a button is pressed.
 */
package com.jj.videoreverser.videotrim.view;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.jj.videoreverser.R;
import com.jj.videoreverser.utils.VideoControl;
import com.jj.videoreverser.videotrim.interfaces.OnTrimVideoListener;
import com.jj.videoreverser.videotrim.utils.TrimVideoUtils;

/** The video and a range of it, at most the max duration long, chosen on two seek bars in ms. */
public class K4LVideoTrimmerNew extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private final VideoView mVideoView;
    private final SeekBar mStartBar;
    private final SeekBar mEndBar;
    private final TextView mTimeInfo;
    private OnTrimVideoListener mOnTrimVideoListener;
    private Uri mSrc;
    private boolean mHasAudio;
    private int mDuration;
    /**
     * Until setMaxDuration, no range can be longer than this, so the clamp in setRange never runs
     * and start + mMaxDuration cannot overflow.
     */
    private int mMaxDuration = Integer.MAX_VALUE;
    private int mStartPosition;
    private int mEndPosition;

    public K4LVideoTrimmerNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_trimmer, this);
        mVideoView = findViewById(R.id.video_loader);
        mStartBar = findViewById(R.id.handlerStart);
        mEndBar = findViewById(R.id.handlerEnd);
        mTimeInfo = findViewById(R.id.textTimeSelection);
        mStartBar.setOnSeekBarChangeListener(this);
        mEndBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.btSave).setOnClickListener(view -> onSaveClicked());
        findViewById(R.id.btCancel).setOnClickListener(view -> mOnTrimVideoListener.cancelAction());
        // Returning false lets VideoView go on to its own error handling after the listener is
        // told.
        mVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            mOnTrimVideoListener.onError("Something went wrong reason : " + what);
            return false;
        });
    }

    public void setVideoURI(Uri videoURI) {
        mSrc = videoURI;
        mVideoView.setVideoURI(videoURI);
        mDuration = (int) VideoControl.getDuration(getContext(), videoURI);
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(getContext(), videoURI);
            // Only the value "yes" counts as audio; a missing key or a failing source leaves it
            // false.
            mHasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (Exception e) {
            mHasAudio = false;
        }
        mStartBar.setMax(mDuration);
        mEndBar.setMax(mDuration);
        // Start 0 and the end clamped: a 160000 ms video with a 150 s limit gives 0 to 150000.
        setRange(0, mDuration, true);
    }

    public void setMaxDuration(int maxDuration) {
        // Takes seconds and stores ms, so 150 gives 150000; the current range is not clamped
        // again.
        mMaxDuration = maxDuration * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    public void setVideoInformationVisibility(boolean visible) {
        mTimeInfo.setVisibility(visible ? VISIBLE : GONE);
    }

    public void destroy() {
        mVideoView.stopPlayback();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setRange's own setProgress calls come back here with fromUser false and are skipped,
        // which keeps the update from looping.
        if (fromUser) {
            boolean startMoved = seekBar == mStartBar;
            setRange(startMoved ? progress : mStartPosition, startMoved ? mEndPosition : progress, startMoved);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /** Keeps the range within the max duration: the end that was not moved follows. */
    private void setRange(int start, int end, boolean startMoved) {
        if (startMoved) {
            // Start moved: the end is pushed up to the start if passed, then pulled down to start
            // + limit; start 0, end 160000 and limit 150000 give end 150000.
            end = Math.max(start, end);
            end = end - start > mMaxDuration ? start + mMaxDuration : end;
        } else {
            // End moved, the mirror case: end 160000, start 0 and limit 150000 give start 10000.
            start = Math.min(start, end);
            start = end - start > mMaxDuration ? end - mMaxDuration : start;
        }
        mStartPosition = start;
        mEndPosition = end;
        mStartBar.setProgress(start);
        mEndBar.setProgress(end);
        // The string resource takes start, end and length, shown for example as 00:10 - 02:40
        // (02:30).
        mTimeInfo.setText(getContext().getString(R.string.range, TrimVideoUtils.stringForTime(start),
                TrimVideoUtils.stringForTime(end), TrimVideoUtils.stringForTime(end - start)));
    }

    private void onSaveClicked() {
        mOnTrimVideoListener.onTrimStarted();
        // Only the exact full range counts as the whole video; a change of even 1 ms sends
        // positions for a cut.
        if (mStartPosition == 0 && mEndPosition == mDuration) {
            mOnTrimVideoListener.getResult(mSrc);
        } else {
            mOnTrimVideoListener.getPosition(mStartPosition, mEndPosition, mHasAudio);
        }
    }
}
