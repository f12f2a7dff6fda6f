/*
 * Fetches the ad list over HTTP when a GetAds event is posted, and reports the outcome as a sticky
 * event. A sticky event reaches subscribers that register later. The instance has to be registered
 * on the EventBus to receive requests; App does this and then posts one GetAds. OkHttp calls back
 * with the response, which Gson parses into GetAdsResponseWrapper. A network failure or a JSON
 * parse error gives GetAdsFailed, and a parsed body gives GetAdsSucceed.
 */
package de.evlanor.marathon4you.ads;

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

public class AdsApi {

    private final static String TAG = AdsApi.class.getSimpleName();

    private static final String URL = "http://www.runportal.example/content_json.php?area=werbung.json";

    /**
     * When GetAds is posted from the main thread, BACKGROUND mode runs this on EventBus's
     * background thread. The callbacks below then run on OkHttp's threads.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onGetAds(Event.GetAds event) {
        Log.d(TAG, "onGetAds() called with: event = [" + event + "]");

        // A new client is built for every request.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(URL)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // EventBus keeps one sticky event per class. So a GetAdsFailed can stay held next
                // to a later GetAdsSucceed.
                EventBus.getDefault().postSticky(new Event.GetAdsFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // Only a parse error is caught here. A body Gson reads as empty gives null,
                    // which is posted as a success with a null adsResponse.
                    GetAdsResponseWrapper ads = new Gson().fromJson(response.body().string(), GetAdsResponseWrapper.class);

                    EventBus.getDefault().postSticky(new Event.GetAdsSucceed(ads));
                } catch (JsonParseException e) {
                    EventBus.getDefault().postSticky(new Event.GetAdsFailed());
                }
            }
        });
    }

    /**
     * Groups the event types. EventBus matches subscribers to them by class.
     */
    public static final class Event {

        public static final class GetAds {
        }

        public static final class GetAdsFailed {
        }

        public static final class GetAdsSucceed {
            public final GetAdsResponseWrapper adsResponse;

            public GetAdsSucceed(GetAdsResponseWrapper adsResponse) {
                this.adsResponse = adsResponse;
            }
        }
    }

}
