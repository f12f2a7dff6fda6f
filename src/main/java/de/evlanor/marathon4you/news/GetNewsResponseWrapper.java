/*
 * Gson target for the news list response, whose items can be sorted newest first by their date
 * string.
 */
package de.evlanor.marathon4you.news;

import de.evlanor.marathon4you.util.DateUtil;

import java.util.Date;

public class GetNewsResponseWrapper {

    String area;
    int error;
    String code;
    String error_msg;
    Content content;
    String status_msg;
    long timestamp;

    public final class Content {
        NewsListItem[] list_items;
        String count;
        int current_limit;
        int current_max_rows;
    }

    public final class NewsListItem implements Comparable<NewsListItem> {
        String image;
        String id;
        String marathon_name;
        String marathon_fullname;
        String title;
        String date;

        // Newest first
        @Override
        public int compareTo(NewsListItem another) {
            Date date = DateUtil.parse(this.date);
            Date anotherDate = DateUtil.parse(another.date);

            // Negating reverses the order: if this item is later, Date.compareTo gives a positive
            // value, the result is negative and this item sorts first.
            return date.compareTo(anotherDate) * -1;
        }
    }

}
