package de.evlanor.marathon4you.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.evlanor.marathon4you.ads.AdsApi;
import de.evlanor.marathon4you.dates.DatesApi;
import de.evlanor.marathon4you.images.ImagesApi;
import de.evlanor.marathon4you.news.NewsApi;
import de.evlanor.marathon4you.reports.ReportsApi;

import org.greenrobot.eventbus.EventBus;

public class App extends Application {

    private static App sInstance;

    public static Context getAppContext() {
        return sInstance;
    }

    public static SharedPreferences getAppPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(sInstance);
    }

    /**
     * Registers the Api classes, which answer the screens' request events, and asks for the ads
     * once: the home screen and the lists wait for them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        EventBus eventBus = EventBus.getDefault();
        eventBus.register(new NewsApi());
        eventBus.register(new ReportsApi());
        eventBus.register(new DatesApi());
        eventBus.register(new ImagesApi());
        eventBus.register(new AdsApi());
        eventBus.post(new AdsApi.Event.GetAds());
    }
}
