/*
 * Helpers for the app's activities: folders under the external storage root, and showing the ad
 * banner.
 */
package com.jj.videoreverser.activity;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/** The app's folders in external storage, and the banner. */
public class BaseActivity extends Activity {

    public String makeAppFolder(String name) {
        return makeSubAppFolder(Environment.getExternalStorageDirectory().getPath(), name);
    }

    public String makeSubAppFolder(String parent, String name) {
        File folder = new File(parent, name);
        // The result of mkdirs is not checked, so the path comes back whether the folder existed,
        // was made or could not be made.
        folder.mkdirs();
        return folder.getPath();
    }

    public void showBannerAds(AdView adView) {
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
