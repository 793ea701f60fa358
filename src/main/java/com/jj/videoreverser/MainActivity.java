/*
 * Asks the system picker for a video, looks up its file path in the media store's DATA column and
 * opens the trimmer with that path as the VideoPath extra; the launcher then finishes whatever the
 * outcome.
 */
package com.jj.videoreverser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jj.videoreverser.activity.VideoTrimmer;

/** The launcher: the picked video's file path opens the trimmer screen. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, so a recreated launcher does not open a second picker.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            try (Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
                // No row or no cursor starts nothing, and finish still runs below.
                if (cursor != null && cursor.moveToFirst()) {
                    startActivity(new Intent(this, VideoTrimmer.class).putExtra("VideoPath", cursor.getString(0)));
                }
            }
        }
        finish();
    }
}
