/*
 * Carries the URL of a tapped ad; MainActivity opens it with ACTION_VIEW.
 */
package de.evlanor.marathon4you.ads;

public final class AdsEvent {

    public static final class ShowAd {
        public final String url;

        public ShowAd(String url) {
            this.url = url;
        }
    }
}
