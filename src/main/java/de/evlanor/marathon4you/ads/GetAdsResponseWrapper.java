/*
 * Gson target for the ads JSON: content.list_items holds a home array and a list array, and each
 * ad has a link url and an image url.
 */
package de.evlanor.marathon4you.ads;

public class GetAdsResponseWrapper {

    public Content content;

    public final class Content {
        public ListItems list_items;
    }

    public final class ListItems {
        public AdWrapper[] home;
        public AdWrapper[] list;
    }

    public final class AdWrapper {
        public String url;
        public Image image;
    }

    public final class Image {
        public String url;
    }

}
