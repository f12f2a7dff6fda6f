/*
 * Holds the parsed JSON reply for a list or search of reports: status fields plus a Content whose
 * list_items carry each report's summary, and these items sort newest first.
 */
package de.evlanor.marathon4you.reports;

import de.evlanor.marathon4you.util.DateUtil;

import java.util.Date;

public class GetReportsResponseWrapper {

    public final class ReportListItem implements Comparable<ReportListItem> {

        String id;
        String marathon_name;
        String date;
        String title;
        String image;
        String author_name;

        @Override
        public int compareTo(ReportListItem another) {
            // Both dates are parsed again on every comparison; a report with the later date gives
            // a negative result, so it sorts ahead.
            Date thisDate = DateUtil.parse(this.date);
            Date anotherDate = DateUtil.parse(another.date);
            return thisDate.compareTo(anotherDate) * -1; // Always reverse order by date
        }
    }

    public final class Content {

        ReportListItem[] list_items;
        String count;
        int current_limit;
        int current_max_rows;
    }

    int error;
    String error_msg;
    String status_msg;
    long timestamp;
    String area;
    String code;
    Content content;
}
