/*
 * Base for the Robolectric tests. They run the app against a ContentServer that is shared by a
 * test class and records the URLs it is asked for. After each test the EventBus default instance
 * is dropped, so the next test's App starts on a fresh bus. Because requests run on real
 * background threads, every helper waits through await. await advances the main looper and sleeps
 * until a condition holds or the time runs out. The helpers open sections, bind rows by forcing a
 * layout, drive pull-to-refresh and search, and check started intents, toasts and WebView content.
 * assertFails cuts the network by pointing the proxy port at 1.
 */
package de.evlanor.marathon4you;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import contentserver.ContentServer;

import de.evlanor.marathon4you.ads.AdsApi;
import de.evlanor.marathon4you.ads.GetAdsResponseWrapper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app in Robolectric against the content stand-in, which is started before the app asks for
 * its ads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Static so that one server serves every test of a class. Subclasses read its requests list.
     */
    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs before Robolectric creates any test's App, so the server is up before
        // App posts GetAds.
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // Each test's App registers its own Api classes: a new default EventBus for the next one
    @After
    public void resetEventBus() throws Exception {
        // defaultInstance is EventBus's private static field. Clearing it makes the next
        // getDefault() build a new bus without the previous test's subscribers and sticky events.
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms looper time plus 10 ms real sleep allow about 10 s of main-looper
        // time and at least 5 s of wall time. The sleep lets OkHttp and EventBus threads progress.
        for (int i = 0; i < 500; i++) {
            // Runs main-looper tasks due within the next 20 ms, including MAIN-mode events posted
            // from background threads.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    protected static ActivityController<MainActivity> openSection(int sectionIndex, int rows) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("SECTION_INDEX", sectionIndex)).setup();
        awaitRows(controller.get(), rows);
        return controller;
    }

    protected static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    protected static void awaitRows(final Activity activity, final int rows) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the fragment sets it. The count must match exactly,
                // and it includes ad rows and the trailing "more" row.
                return list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == rows;
            }
        });
    }

    protected static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        // Without an explicit measure and layout, Robolectric binds no holders.
        // findViewHolderForAdapterPosition would then return null and the next line would throw.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // What a user's pull on the list does
    protected static void pullToRefresh(Activity activity) throws Exception {
        // The list's parent is cast to SwipeRefreshLayout, so the cast throws if the layout nests
        // it differently.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(activity).getParent();
        // setRefreshing(true) does not notify the listener, so the private listener is read and
        // called as a user's pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the fragment turns the spinner off after its reload.
                return !swipe.isRefreshing();
            }
        });
    }

    protected static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    // Types the query into the toolbar's search and submits it; returns once the progress is gone
    protected static void search(Activity activity, int searchItemId, String query) throws Exception {
        MenuItem item = menuItem(activity, searchItemId);
        // The view must be expanded before the query is set. Submitting true triggers the
        // fragment's submit handling.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // The progress dialog is taken right after submitting. The wait below assumes the search
        // showed it by then.
        final Dialog progress = ShadowDialog.getLatestDialog();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
    }

    /**
     * The "more" row at the end asks for 50 more, then a pull reloads the first rows; offline,
     * "more" shows the toast and the button again.
     */
    protected static void assertMoreAndRefresh(Activity activity, String more, int moreRows) throws Exception {
        // The last row is the "more" row: for example 57 dates rows before a click that loads up
        // to 68.
        final int rows = list(activity).getAdapter().getItemCount();
        Button button = (Button) row(activity, rows - 1).findViewById(R.id.more_items_list_item_btn);
        assertEquals(more, button.getText().toString());
        button.performClick();
        awaitRows(activity, moreRows);

        pullToRefresh(activity);
        // A refresh drops the extra rows and returns to the first page's count.
        assertEquals(rows, list(activity).getAdapter().getItemCount());

        final Button again = (Button) row(activity, rows - 1).findViewById(R.id.more_items_list_item_btn);
        // Offline, tapping "more" must give the problem toast, and the button must be visible
        // again afterwards.
        assertFails(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.performClick();
            }
        });
        assertEquals(View.VISIBLE, row(activity, rows - 1).findViewById(R.id.more_items_list_item_btn).getVisibility());
    }

    // Runs the action with the stand-in out of reach: its requests fail, and the toast tells it
    protected static void assertFails(Callable<?> action) throws Exception {
        // The old port is put back in finally, so the next requests reach the server even when the
        // assertion fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            assertToast(action);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    // Runs the action and waits for the toast that tells of a problem
    protected static void assertToast(Callable<?> action) throws Exception {
        // The count is taken before the action, so a toast from an earlier step cannot satisfy the
        // wait.
        final int toasts = ShadowToast.shownToastCount();
        action.call();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        assertEquals("Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", ShadowToast.getTextOfLatestToast());
    }

    // What AdsApi posts for an empty ad list
    protected static AdsApi.Event.GetAdsSucceed noAds() {
        // Parsed by Gson like a server body with empty home and list arrays. DatesTest posts it
        // sticky to stand for a response with no ads.
        return new AdsApi.Event.GetAdsSucceed(new Gson().fromJson("{\"content\":{\"list_items\":{\"home\":[],\"list\":[]}}}", GetAdsResponseWrapper.class));
    }

    // After a search: clearing the field, a query without matches, closing the search
    protected static void assertSearchEnds(Activity activity, int searchItemId, int rows) throws Exception {
        ((SearchView) menuItem(activity, searchItemId).getActionView()).setQuery("", false);
        // Clearing the field without submitting must bring back the unsearched list.
        awaitRows(activity, rows);

        // A query with no matches must leave zero rows, with neither ads nor a "more" row.
        search(activity, searchItemId, "Kilimandscharo");
        awaitRows(activity, 0);

        // Collapsing the search view must restore the full list too.
        menuItem(activity, searchItemId).collapseActionView();
        awaitRows(activity, rows);
    }

    protected static void assertStarted(Activity activity, Class<?> started, String itemId) {
        // getNextStartedActivity removes the intent from the queue, so successive calls check
        // successive starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        assertEquals(itemId, intent.getStringExtra("ITEM_ID"));
    }

    protected static void assertViewStarted(Activity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    protected static String awaitPage(final WebView webView) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stays null until the page calls loadDataWithBaseURL. data is the HTML passed in
                // that call.
                return shadowOf(webView).getLastLoadDataWithBaseURL() != null;
            }
        });
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Opens a details screen as its list row does, taps a link in its page and opens its gallery;
     * returns the page, and the gallery in the dialog.
     */
    protected static String[] openDetails(Class<? extends Activity> details, String itemId, String link, String galleryLink) throws Exception {
        Activity activity = Robolectric.buildActivity(details, new Intent().putExtra("ITEM_ID", itemId)).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.details_webView);
        String page = awaitPage(webView);
        // The page must load with JavaScript off, which is why gallery links arrive as rewritten
        // URLs.
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        // Called directly, as the WebView would on a tap. An ordinary link must start an
        // ACTION_VIEW for the same URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        assertViewStarted(activity, link);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, galleryLink);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Returns the page HTML first and the gallery HTML second. The gallery's WebView is found
        // inside the dialog window's decor view.
        return new String[]{page, awaitPage(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()))};
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first in child order, so the first WebView found is returned, or null if there is
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView webView = webView(((ViewGroup) view).getChildAt(i));
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }
}
