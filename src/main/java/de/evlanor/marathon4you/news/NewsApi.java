/*
 * Serves three news requests posted to the default EventBus: the latest list, one item's details
 * and a text search. Each handler runs on a background thread, fetches JSON with OkHttp, parses it
 * with Gson into the wrapper classes and posts a sticky succeed or failed event for screens to
 * pick up. The list request blocks on the call itself, while details and search enqueue the call
 * and report from OkHttp's callback thread.
 */
package de.evlanor.marathon4you.news;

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

public class NewsApi {

    private final static String TAG = NewsApi.class.getSimpleName();

    public static final int FETCH_AMOUNT = 50;

    /**
     * Marker in the URL that onGetNewsEvent replaces with the requested row count.
     */
    private static final String FETCH_ROWS_COUNT_PLACEHOLDER = "{FETCH_ROWS_COUNT_PLACEHOLDER}";
    private static final String URL = "http://www.runportal.example/content_json.php?area=meldungen.json&mr= " +
            FETCH_ROWS_COUNT_PLACEHOLDER + "&l=0";

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetNewsEvent(Event.GetNews getNewsEvent) {
        Log.d(TAG, "onGetNewsEvent() called with: getNewsEvent = [" + getNewsEvent + "]");

        OkHttpClient client;
        Request request;

        try {
            client = new OkHttpClient();
            request = new Request.Builder()
                    .url(URL.replace(FETCH_ROWS_COUNT_PLACEHOLDER, String.valueOf(getNewsEvent.fetchRowsCount)))
                    .build();

            // execute blocks this thread until the response arrives; the subscriber already runs
            // off the main thread.
            Response response = client.newCall(request).execute();

            GetNewsResponseWrapper newsResponseWrapper = new Gson()
                    .fromJson(response.body().string(), GetNewsResponseWrapper.class);

            EventBus.getDefault().postSticky(new Event.GetNewsSucceed(newsResponseWrapper));
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new Event.GetNewsFailed());
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetNewsDetails(Event.GetNewsDetails event) {
        Log.d(TAG, "onGetNewsDetails() called with: event = [" + event + "]");

        // The id is appended as is, without URL encoding.
        final String url = "http://www.runportal.example/content_json.php?area=meldungen.json&id=" + event.itemId;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().postSticky(new Event.GetNewsDetailsFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    GetNewsDetailsWrapper newsDetails = new Gson().fromJson(response.body().string(), GetNewsDetailsWrapper.class);

                    EventBus.getDefault().postSticky(new Event.GetNewsDetailsSucceed(newsDetails));
                } catch (JsonParseException e) {
                    // An error page, or "content":"" for an unknown id
                    EventBus.getDefault().postSticky(new Event.GetNewsDetailsFailed());
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetNewsQuery(Event.GetNewsQuery event) {
        Log.d(TAG, "onGetNewsQuery() called with: event = [" + event + "]");

        // addQueryParameter percent-encodes the query, so a search for "two words" sends
        // q=two%20words; mr=500 is sent as written.
        final HttpUrl url = HttpUrl.parse("http://www.runportal.example/content_json.php?area=meldungen.json&mr=500")
                .newBuilder()
                .addQueryParameter("q", event.query)
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().postSticky(new Event.GetNewsQueryFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A response body can be read only once, so it is kept in a string for both the
                // check and the parse.
                String responseString = response.body().string();

                // An empty content string means no results
                if (!responseString.contains("\"content\":\"\"")) {
                    try {
                        GetNewsResponseWrapper newsResponseWrapper = new Gson()
                                .fromJson(responseString, GetNewsResponseWrapper.class);

                        EventBus.getDefault().postSticky(new Event.GetNewsQuerySucceed(newsResponseWrapper));
                    } catch (JsonParseException e) {
                        EventBus.getDefault().postSticky(new Event.GetNewsQueryFailed());
                    }
                } else {
                    // A null wrapper in a succeed event signals no results, since a string content
                    // would not parse into the Content object; receivers must handle it. The check
                    // is a plain substring match, so it sees only that exact form without spaces.
                    EventBus.getDefault().postSticky(new Event.GetNewsQuerySucceed(null));
                }
            }
        });
    }

    /**
     * Request and result messages for the bus; each request type has matching failed and succeed
     * types, and results carry the parsed wrapper.
     */
    public static final class Event {

        public static final class GetNews {
            /**
             * Number of rows asked for, substituted into the URL.
             */
            final int fetchRowsCount;

            public GetNews(int fetchRowsCount) {
                this.fetchRowsCount = fetchRowsCount;
            }
        }

        public static final class GetNewsFailed {
        }

        public static final class GetNewsSucceed {
            public final GetNewsResponseWrapper newsResponse;

            public GetNewsSucceed(GetNewsResponseWrapper newsResponseWrapper) {
                this.newsResponse = newsResponseWrapper;
            }
        }


        public static final class GetNewsQuery {
            final String query;

            public GetNewsQuery(String query) {
                this.query = query;
            }
        }

        public static final class GetNewsQueryFailed {
        }


        public static final class GetNewsQuerySucceed {
            /**
             * Null when the search found nothing.
             */
            public final GetNewsResponseWrapper newsResponse;

            public GetNewsQuerySucceed(GetNewsResponseWrapper newsResponseWrapper) {
                this.newsResponse = newsResponseWrapper;
            }
        }


        public static final class GetNewsDetails {
            final String itemId;

            public GetNewsDetails(String itemId) {
                this.itemId = itemId;
            }
        }

        public static final class GetNewsDetailsFailed {
        }

        public static final class GetNewsDetailsSucceed {
            public final GetNewsDetailsWrapper newsDetails;

            public GetNewsDetailsSucceed(GetNewsDetailsWrapper newsDetails) {
                this.newsDetails = newsDetails;
            }
        }
    }

}
