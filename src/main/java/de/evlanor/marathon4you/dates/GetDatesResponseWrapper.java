/*
 * Holds the response for a list of dates: status and error fields plus content with the list
 * items, a count and row limits. DateListItem orders items by their date_from start date, parsed
 * through DateUtil, and the list adapter's sort relies on this order.
 */
package de.evlanor.marathon4you.dates;

import de.evlanor.marathon4you.util.DateUtil;

import java.util.Date;

public class GetDatesResponseWrapper {

    int error;
    String error_msg;
    long timestamp;
    String code;
    String status_msg;
    String area;
    Content content;

    public final class DateListItem implements Comparable<DateListItem> {
        String id;
        String marathon_name;
        String date_from;
        int sponsor;
        String date_to;
        String marathon_fullname;

        @Override
        public int compareTo(DateListItem another) {
            Date myDate = DateUtil.parse(date_from);
            Date thatDate = DateUtil.parse(another.date_from);
            return myDate.compareTo(thatDate);
        }
    }

    public final class Content {
        DateListItem[] list_items;
        String count;
        int current_max_rows;
        int current_limit;
    }
}
