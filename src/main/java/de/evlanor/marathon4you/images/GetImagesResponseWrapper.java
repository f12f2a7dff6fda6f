package de.evlanor.marathon4you.images;

public class GetImagesResponseWrapper {

    public String area;
    public int error;
    public String code;
    public String error_msg;
    public Content content;
    public String status_msg;
    public long timestamp;

    /**
     * Being a non-static inner class, an instance can only be created with an enclosing wrapper
     * instance.
     */
    public final class Content {
        public ImagesListItem[] list_items;
    }

    public final class ImagesListItem {
        /**
         * Height and width are kept as strings, not numbers.
         */
        public String height;
        public String width;
        public String url;
        public String title;
        public String copyright;
    }

}
