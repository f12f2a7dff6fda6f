/*
 * Gson target for a single news item; its package-private fields are read and, for html, rewritten
 * by NewsDetailsActivity.
 */
package de.evlanor.marathon4you.news;

public class GetNewsDetailsWrapper {

    String area;
    int error;
    String code;
    String error_msg;
    Content content;
    String status_msg;
    long timestamp;

    public final class Content {
        String id;
        String html;
        String title;
        String date;
        String marathon_name;
        String source;
    }

}
