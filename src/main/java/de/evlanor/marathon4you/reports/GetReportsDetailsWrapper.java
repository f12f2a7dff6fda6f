/*
 * Holds the parsed JSON reply for a single report: status fields plus a Content with the report's
 * metadata and HTML body.
 */
package de.evlanor.marathon4you.reports;

public class GetReportsDetailsWrapper {

    String area;

    public final class Content {

        String id;
        String marathon_name;
        String date;
        String title;
        String author_image;
        String author_name;
        String html;
    }

    int error;
    String error_msg;
    String status_msg;
    long timestamp;
    String code;
    Content content;
}
