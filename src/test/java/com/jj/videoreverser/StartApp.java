package com.jj.videoreverser;

import android.widget.TextView;

import com.jj.videoreverser.activity.VideoTrimmer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Starts the app on the video -Dvideo names and prints the trimmer's range; see README. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        VideoTrimmer trimmer = Robolectric.buildActivity(VideoTrimmer.class,
                VideoReverserTest.launch(new File(System.getProperty("video")))).setup().get();
        System.out.println(((TextView) trimmer.findViewById(R.id.textTimeSelection)).getText());
    }
}
