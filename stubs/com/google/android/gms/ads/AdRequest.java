/* Plain stand-in for the ad service's ad request (com.google.android.gms.ads), see AdView. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
