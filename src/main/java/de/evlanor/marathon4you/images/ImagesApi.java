/*
 * Handles GetImages requests posted to the default EventBus. On a background thread it builds the
 * gallery URL, sends it with OkHttp asynchronously and parses the body with Gson. The outcome is
 * posted as a sticky GetImagesSucceed or GetImagesFailed event, so a screen that subscribes later
 * still gets the latest result.
 */
package de.evlanor.marathon4you.images;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImagesApi {

    private final static String TAG = ImagesApi.class.getSimpleName();

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetImages(Event.GetImages event) {
        Log.d(TAG, "onGetImages() called with: event = [" + event + "]");

        // The item id is appended without encoding; id 42 with fromDates set gives
        // ...&id=42&dates=1, and without it the dates parameter is left off.
        final String url = "http://www.runportal.example/content_json.php?area=bilder.json&id=" + event.itemId
                + (event.fromDates ? "&dates=1" : "");

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns at once; the callbacks below run on an OkHttp worker thread, not the
        // caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors and a body that is not the expected JSON both end as
                // GetImagesFailed.
                EventBus.getDefault().postSticky(new Event.GetImagesFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    GetImagesResponseWrapper images = new Gson().fromJson(response.body().string(), GetImagesResponseWrapper.class);

                    EventBus.getDefault().postSticky(new Event.GetImagesSucceed(images));
                } catch (JsonParseException e) {
                    // An error page, or "content":"" for a gallery without pictures
                    EventBus.getDefault().postSticky(new Event.GetImagesFailed());
                }
            }
        });
    }

    public static final class Event {

        public static final class GetImages {
            final String itemId;
            final boolean fromDates;

            public GetImages(String itemId, boolean fromDates) {
                this.itemId = itemId;
                this.fromDates = fromDates;
            }
        }

        public static final class GetImagesFailed {
        }

        public static final class GetImagesSucceed {
            public final GetImagesResponseWrapper images;

            public GetImagesSucceed(GetImagesResponseWrapper images) {
                this.images = images;
            }
        }
    }

}
