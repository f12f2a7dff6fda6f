/*
 * Fetches marathon dates from the marathon4you JSON endpoint whenever a request event arrives on
 * the default EventBus, and answers each request with a sticky success or failure event. Each
 * handler builds its URL, calls the server with OkHttp and parses the body with Gson into
 * GetDatesResponseWrapper or GetDatesDetailsWrapper. The plain list request blocks its bus
 * delivery thread with a synchronous call. The other three enqueue the call and post their result
 * from OkHttp's callback thread. Because results are sticky, a subscriber that registers late
 * still gets the last one, and it has to remove that event itself.
 */
package de.evlanor.marathon4you.dates;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DatesApi {
    /**
     * The list URL takes its row count from GetDates.fetchRowCount, not from this value.
     */
    public static final int FETCH_ROWS_COUNT = 50;
    private static final String TAG = DatesApi.class.getSimpleName();
    /**
     * onGetDatesEvent replaces this token in URL with the requested count, so it must appear in
     * URL exactly as written or the count is never inserted.
     */
    private static final String FETCH_ROWS_COUNT_PLACEHOLDER = "{FETCH_ROWS_COUNT_PLACEHOLDER}";

    /**
     * mr carries the row count and l=0 stays fixed; for example, GetDates(50) requests
     * ...&mr=50&l=0.
     */
    private static final String URL =
            "http://www.marathon4you.de/content_json.php?area=marathon.json&mr=" + FETCH_ROWS_COUNT_PLACEHOLDER + "&l=0";


    /**
     * With BACKGROUND delivery, an event posted from the main thread runs on the bus's background
     * thread, so the blocking execute() below keeps off the UI thread; an event posted from any
     * other thread runs on that thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetDatesEvent(Event.GetDates getDatesEvent) {
        Log.d(TAG, "onGetDatesEvent() called with: getDatesEvent = [" + getDatesEvent + "]");
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(URL.replace(FETCH_ROWS_COUNT_PLACEHOLDER, String.valueOf(getDatesEvent.fetchRowCount))).build();
            // The call is synchronous, so the body is read before this method returns, unlike the
            // enqueue calls in the other handlers.
            Response response = client.newCall(request).execute();
            // Network errors raise IOException and a body that is not valid JSON raises
            // JsonParseException; both end in GetDatesFailed.
            GetDatesResponseWrapper datesResponseWrapper = new Gson().fromJson(response.body().string(), GetDatesResponseWrapper.class);

            // The event is sticky so that a screen registering after the answer has arrived still
            // receives it.
            EventBus.getDefault().postSticky(new Event.GetDatesSucceed(datesResponseWrapper));
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new Event.GetDatesFailed());
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetFilteredDates(Event.GetFilteredDates event) {
        Log.d(TAG, "onGetFilteredDates() called with: event = [" + event + "]");

        // The filtered search always asks for up to 500 rows, whatever page size the list uses.
        String url = "http://www.marathon4you.de/content_json.php?area=marathon.json&mr=500&l=0";

        // A null query leaves out q entirely; any other query is URL-encoded, so "Berlin Lauf"
        // becomes &q=Berlin+Lauf.
        if (event.query != null) {
            url = url.concat("&q=" + encodeQuery(event.query));
        }

        // The URL is built in this order: base, optional q, marathonsearch=1, then one
        // &opt...=true or =false pair for each filter, e.g.
        // ...&marathonsearch=1&optBergmarathon=false&optCitymarathon=true.
        url = url.concat("&marathonsearch=1");

        //add filter
        ArrayList<String> urlParameters = DatesFilter.urlParameters();
        for (String urlParameter : urlParameters) {
            url = url.concat(urlParameter);
        }


        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        // enqueue returns at once; the callbacks below run on an OkHttp worker thread, and the
        // result events are posted from there.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().postSticky(new Event.GetFilteredDatesFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();

                // A body containing "content":"" means there are no matching dates, and it is
                // reported as success with a null wrapper, so subscribers of
                // GetFilteredDatesSucceed must accept null.
                if (!responseString.contains("\"content\":\"\"")) {
                    try {
                        GetDatesResponseWrapper datesResponseWrapper = new Gson().fromJson(responseString, GetDatesResponseWrapper.class);
                        EventBus.getDefault().postSticky(new Event.GetFilteredDatesSucceed(datesResponseWrapper));
                    } catch (JsonParseException e) {
                        EventBus.getDefault().postSticky(new Event.GetFilteredDatesFailed());
                    }
                } else {
                    //Keine Termine vorhanden
                    EventBus.getDefault().postSticky(new Event.GetFilteredDatesSucceed(null));
                }
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetDatesQuery(Event.GetDatesQuery event) {
        Log.d(TAG, "onGetDatesQuery() called with: event = [" + event + "]");

        OkHttpClient client = new OkHttpClient();
        // This is a plain text search with no filter parameters and no marathonsearch flag, and it
        // asks for up to 500 rows.
        Request request = new Request.Builder().url("http://www.marathon4you.de/content_json.php?area=marathon.json&mr=500&q=" + encodeQuery(event.query)).build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().postSticky(new Event.GetDatesQueryFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();

                // The empty-content rule is the same as in the filtered search: the result is
                // success with null dates.
                if (!responseString.contains("\"content\":\"\"")) {
                    try {
                        GetDatesResponseWrapper datesResponseWrapper = new Gson().fromJson(responseString, GetDatesResponseWrapper.class);
                        EventBus.getDefault().postSticky(new Event.GetDatesQuerySucceed(datesResponseWrapper));
                    } catch (JsonParseException e) {
                        EventBus.getDefault().postSticky(new Event.GetDatesQueryFailed());
                    }
                } else {
                    //Keine Termine vorhanden
                    EventBus.getDefault().postSticky(new Event.GetDatesQuerySucceed(null));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetDatesDetails(Event.GetDatesDetails event) {
        Log.d(TAG, "onGetDatesDetails() called with: event = [" + event + "]");

        OkHttpClient client = new OkHttpClient();
        // The item id is appended exactly as given, without encoding.
        Request request = new Request.Builder().url("http://www.marathon4you.de/content_json.php?area=marathon.json&id=" + event.itemId).build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().postSticky(new Event.GetDatesDetailsFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    GetDatesDetailsWrapper datesDetails = new Gson().fromJson(response.body().string(), GetDatesDetailsWrapper.class);
                    EventBus.getDefault().postSticky(new Event.GetDatesDetailsSucceed(datesDetails));
                } catch (JsonParseException e) {
                    // An error page, or "content":"" for an unknown id
                    EventBus.getDefault().postSticky(new Event.GetDatesDetailsFailed());
                }

            }
        });
    }

    // escapes the search text so it stays a single query parameter value
    private static String encodeQuery(String query) {
        // A null query is returned as null, so each caller decides whether q appears. Java
        // requires UTF-8 support, so the fallback that returns the raw text is not expected to
        // run.
        if (query == null) {
            return null;
        }
        try {
            return URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return query;
        }
    }

    /**
     * Request classes keep package-private fields that only the handlers above read; result
     * classes expose public final fields to subscribers.
     */
    public static final class Event {

        public static final class GetFilteredDatesSucceed {
            /**
             * This is null when the server reported no matching dates.
             */
            public final GetDatesResponseWrapper filteredDates;

            public GetFilteredDatesSucceed(GetDatesResponseWrapper filteredDates) {
                this.filteredDates = filteredDates;
            }
        }

        public static final class GetFilteredDatesFailed {
        }

        public static final class GetFilteredDates {
            final String query;

            public GetFilteredDates(String query) {
                this.query = query;
            }
        }

        public static final class GetDatesFailed {
        }

        public static final class GetDatesSucceed {
            public final GetDatesResponseWrapper datesResponse;

            public GetDatesSucceed(GetDatesResponseWrapper responseWrapper) {
                this.datesResponse = responseWrapper;
            }
        }

        public static final class GetDates {
            final int fetchRowCount;

            public GetDates(int fetchRowCount) {
                this.fetchRowCount = fetchRowCount;
            }
        }

        public static final class GetDatesDetailsFailed {
        }

        public static final class GetDatesDetailsSucceed {
            public final GetDatesDetailsWrapper datesDetails;

            public GetDatesDetailsSucceed(GetDatesDetailsWrapper datesDetails) {
                this.datesDetails = datesDetails;
            }
        }

        public static final class GetDatesDetails {
            final String itemId;

            public GetDatesDetails(String itemId) {
                this.itemId = itemId;
            }
        }

        public static final class GetDatesQueryFailed {
        }

        public static final class GetDatesQuerySucceed {
            /**
             * This is null when the search matched no dates.
             */
            public final GetDatesResponseWrapper dates;

            public GetDatesQuerySucceed(GetDatesResponseWrapper datesResponse) {
                this.dates = datesResponse;
            }
        }

        public static final class GetDatesQuery {
            final String query;

            public GetDatesQuery(String query) {
                this.query = query;
            }
        }
    }
}
