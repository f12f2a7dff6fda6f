/*
 * Holds the response for one date's details: status and error fields plus content with an id,
 * title, date and HTML body.
 */
package de.evlanor.marathon4you.dates;

public class GetDatesDetailsWrapper {

    int error;
    String error_msg;
    long timestamp;
    String code;
    String status_msg;
    String area;
    Content content;

    public final class Content {
        String id;
        String title;
        String date;
        String html;
    }
}
