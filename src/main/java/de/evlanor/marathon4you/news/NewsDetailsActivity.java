/*
 * Shows one news item in a WebView. onCreate reads the item id from the intent and posts a details
 * request on the default EventBus. The sticky succeed or failed event comes back on the main
 * thread, is removed from the bus, and either fills the page or shows a toast. The page wraps the
 * item's HTML with headings for marathon name, title, date and source, and link clicks go to the
 * image gallery or to an external viewer.
 */
package de.evlanor.marathon4you.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.evlanor.marathon4you.R;
import de.evlanor.marathon4you.base.DetailsActivity;
import de.evlanor.marathon4you.util.HtmlUtil;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewsDetailsActivity extends DetailsActivity {

    /**
     * Intent extra key for the id of the item to show.
     */
    public static final String ITEM_ID = "ITEM_ID";

    private final static String TAG = NewsDetailsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        String itemId = getIntent().getStringExtra(NewsDetailsActivity.ITEM_ID);

        // Sent with post, not postSticky, so only a subscriber registered at this moment receives
        // the request.
        EventBus.getDefault().post(new NewsApi.Event.GetNewsDetails(itemId));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.news_orange));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Replaced by showDetails once the item arrives.
        setTitle("Lade Meldung…");
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetNewsDetailsSucceed(NewsApi.Event.GetNewsDetailsSucceed event) {
        Log.d(TAG, "onGetNewsDetailsSucceed() called with: event = [" + event + "]");

        // Removed once handled, so a later details screen does not receive this item when it
        // registers.
        EventBus.getDefault().removeStickyEvent(NewsApi.Event.GetNewsDetailsSucceed.class);

        showDetails(event.newsDetails);
    }

    // No page is coming: the toast says so, where "Lade Meldung…" would stay without a word
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetNewsDetailsFailed(NewsApi.Event.GetNewsDetailsFailed event) {
        Log.d(TAG, "onGetNewsDetailsFailed() called with: event = [" + event + "]");
        EventBus.getDefault().removeStickyEvent(NewsApi.Event.GetNewsDetailsFailed.class);
        Toast.makeText(this, "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    private void showDetails(GetNewsDetailsWrapper details) {

        setTitle("Meldung");

        WebView webView = findViewById(R.id.details_webView);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page needs no script: its links are plain ones
        webView.getSettings().setJavaScriptEnabled(false);

        webView.setWebViewClient(new WebViewClient() {

            // Gallery links load images, all other links open externally
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (isGalleryRequest(url)) {
                        requestImages(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Returning true for every link keeps the WebView itself from navigating; when the
                // encoding exception is thrown, the click does nothing more.
                return true;
            }
        });

        // The headings are prepended in reverse, so the page reads marathon name, title, date and
        // source, then the body. This rewrites details.content.html in place, so the same wrapper
        // passed again would be wrapped twice.
        details.content.html = "<div id='news'>" + details.content.html + "</div>";
        details.content.html = "<h3 class='dateHead'>" + htmlText(details.content.date) + "<br/>Quelle: " + htmlText(details.content.source) + "</h3>" + details.content.html;
        details.content.html = "<h1>" + htmlText(details.content.title) + "</h1>" + details.content.html;
        details.content.html = "<h2>" + htmlText(details.content.marathon_name) + "</h2>" + details.content.html;

        // The stylesheet link goes first, and the asset base URL below lets its relative href
        // resolve in the assets folder.
        String htmlWithStyle = "<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" />" + HtmlUtil.removeTitaniumOverhead(details.content.html);

        webView.loadDataWithBaseURL("file:///android_asset/", htmlWithStyle, "text/html; charset=UTF-8", "UTF-8", null);
    }
}
