/*
 * Fetches reports over HTTP when EventBus requests arrive and posts the parsed replies back as
 * sticky events. Each handler takes one request type from the nested Event class. GetReports loads
 * the list with a blocking call, while GetReportsQuery and GetReportsDetails enqueue asynchronous
 * calls and answer from OkHttp's callback thread. Gson turns the JSON into the wrapper classes,
 * and the outcome goes out as a Succeed or Failed event, so the UI subscribes only to those.
 */
package de.evlanor.marathon4you.reports;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportsApi {

    private static final String TAG = ReportsApi.class.getSimpleName();
    /**
     * The row count the list screen asks for; it becomes the mr parameter of the list URL.
     */
    public static final int FETCH_ROWS_COUNT = 50;

    private static final String FETCH_ROWS_COUNT_PLACEHOLDER = "{FETCH_ROWS_COUNT_PLACEHOLDER}";
    /**
     * The placeholder is swapped for the requested row count on each call, so one template serves
     * any count, while l=0 stays fixed.
     */
    private static final String URL = "http://www.runportal.example/content_json.php?area=laufberichte.json&mr= " + FETCH_ROWS_COUNT_PLACEHOLDER + "&l=0";

    /**
     * BACKGROUND mode keeps the blocking execute() below off the main thread when the request is
     * posted from that thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetReportsEvent(Event.GetReports getReportsEvent) {
        Log.d(TAG, "onGetReportsEvent() called with: getReportsEvent = [" + getReportsEvent + "]");
        try {
            final OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                                        .url(URL.replace(FETCH_ROWS_COUNT_PLACEHOLDER, String.valueOf(getReportsEvent.fetchRowsCount)))
                                        .build();
            // This call blocks until the response arrives. An HTTP error status still returns
            // normally here, so only the Gson parse can reject an error page.
            Response response = client.newCall(request).execute();
            GetReportsResponseWrapper reportsResponseWrapper = new Gson().fromJson(response.body().string(), GetReportsResponseWrapper.class);
            // Posted sticky so that a subscriber registering after the reply, like the list
            // fragment's sticky handler, still receives it.
            EventBus.getDefault().postSticky(new Event.GetReportsSucceed(reportsResponseWrapper));
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new Event.GetReportsFailed());
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetReportsQuery(final Event.GetReportsQuery event) {
        Log.d(TAG, "onGetReportsQuery() called with: event = [" + event + "]");

        // The search term is added as an encoded query parameter.
        HttpUrl url = HttpUrl.parse("http://www.runportal.example/content_json.php?area=laufberichte.json&mr=500")
                .newBuilder()
                .addQueryParameter("q", event.query)
                .build();

        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                                        .url(url)
                                        .build();
        // enqueue returns at once and the callback runs later on an OkHttp thread. onFailure is
        // called for network failures, not for HTTP error statuses.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().postSticky(new Event.GetReportsQueryFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();

                // "content":"" -> nothing found.
                if (responseString.contains("\"content\":\"\"")) {
                    // This is checked on the raw text before parsing, because Gson rejects a
                    // string where the Content object is expected, and an empty search would
                    // otherwise end as a failure. A null payload tells the list to show no items.
                    EventBus.getDefault().postSticky(new Event.GetReportsQuerySucceed(null));
                    return;
                }

                try {
                    GetReportsResponseWrapper reportsResponseWrapper = new Gson().fromJson(responseString, GetReportsResponseWrapper.class);
                    EventBus.getDefault().postSticky(new Event.GetReportsQuerySucceed(reportsResponseWrapper));
                } catch (JsonParseException e) {
                    EventBus.getDefault().postSticky(new Event.GetReportsQueryFailed());
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetReportsDetails(final Event.GetReportsDetails event) {
        Log.d(TAG, "onGetReportsDetails() called with: event = [" + event + "]");

        // The id is appended as it is, without URL encoding.
        String url = "http://www.runportal.example/content_json.php?area=laufberichte.json&id=" + event.itemId;

        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                                        .url(url)
                                        .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().postSticky(new Event.GetReportsDetailsFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsing and posting run on the callback thread; the activity's MAIN
                    // subscriber mode moves delivery to the UI thread.
                    GetReportsDetailsWrapper reportDetails = new Gson().fromJson(response.body().string(), GetReportsDetailsWrapper.class);
                    EventBus.getDefault().postSticky(new Event.GetReportsDetailsSucceed(reportDetails));
                } catch (JsonParseException e) {
                    // An error page, or "content":"" for an unknown id
                    EventBus.getDefault().postSticky(new Event.GetReportsDetailsFailed());
                }
            }
        });
    }

    /**
     * Messages on the default EventBus. GetReports, GetReportsQuery and GetReportsDetails are the
     * requests handled above, and each has Succeed and Failed replies that this class posts
     * sticky.
     */
    public static final class Event {

        public static final class GetReportsFailed {

        }

        public static final class GetReportsSucceed {

            public final GetReportsResponseWrapper reportsResponse;

            public GetReportsSucceed(GetReportsResponseWrapper reportsResponse) {
                this.reportsResponse = reportsResponse;
            }
        }

        public static final class GetReports {

            /**
             * Substituted into the mr parameter of the list URL.
             */
            final int fetchRowsCount;

            public GetReports(int fetchRowsCount) {
                this.fetchRowsCount = fetchRowsCount;
            }
        }

        public static final class GetReportsDetailsFailed {

        }

        public static final class GetReportsDetailsSucceed {

            public final GetReportsDetailsWrapper reportDetails;

            public GetReportsDetailsSucceed(GetReportsDetailsWrapper reportDetails) {
                this.reportDetails = reportDetails;
            }
        }

        public static final class GetReportsDetails {

            /**
             * Appended to the details URL as the id parameter.
             */
            final String itemId;

            public GetReportsDetails(String itemId) {
                this.itemId = itemId;
            }
        }

        public static final class GetReportsQueryFailed {

        }

        public static final class GetReportsQuerySucceed {

            /**
             * Null when the server answered with empty content, meaning nothing matched.
             */
            public final GetReportsResponseWrapper reports;

            public GetReportsQuerySucceed(GetReportsResponseWrapper reports) {
                this.reports = reports;
            }
        }

        public static final class GetReportsQuery {

            /**
             * Sent as the encoded q parameter; the list fragment posts it only for a non-empty
             * search term.
             */
            final String query;

            public GetReportsQuery(String query) {
                this.query = query;
            }
        }
    }
}
