/*
 * Shows one report in a WebView. It asks ReportsApi for the report whose id came in the launching
 * Intent, then waits on the main thread for the sticky success or failure event. On success it
 * builds a styled HTML page, and on failure it shows a toast. While loading, the title reads "Lade
 * Bericht…"; showDetails changes it and routes every tapped link either to in-app gallery handling
 * or to an external app.
 */
package de.evlanor.marathon4you.reports;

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

public class ReportsDetailsActivity extends DetailsActivity {

    private static final String TAG = ReportsDetailsActivity.class.getSimpleName();

    /**
     * The Intent extra key for the report id; a missing extra gives a null id, which becomes the
     * text null in the request URL.
     */
    public static final String ITEM_ID = "ITEM_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        String itemId = getIntent().getStringExtra(ITEM_ID);
        // The request is sent before the view is set up; because the reply is sticky, a subscriber
        // that registers later still gets it.
        EventBus.getDefault().post(new ReportsApi.Event.GetReportsDetails(itemId));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.reports_brown));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportsDetailsActivity.this.finish();
            }
        });
        setTitle("Lade Bericht…");
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetReportsDetailsSucceed(ReportsApi.Event.GetReportsDetailsSucceed event) {
        Log.d(TAG, "onGetReportsDetailsSucceed() called with: event = [" + event + "]");
        // Removing the sticky event stops it from being delivered again to the next details
        // screen, which would otherwise show this report.
        EventBus.getDefault().removeStickyEvent(ReportsApi.Event.GetReportsDetailsSucceed.class);

        showDetails(event.reportDetails);
    }

    // No page is coming: the toast says so, where "Lade Bericht…" would stay without a word
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetReportsDetailsFailed(ReportsApi.Event.GetReportsDetailsFailed event) {
        Log.d(TAG, "onGetReportsDetailsFailed() called with: event = [" + event + "]");
        EventBus.getDefault().removeStickyEvent(ReportsApi.Event.GetReportsDetailsFailed.class);
        Toast.makeText(this, "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the page by prepending parts in reverse order, so it reads: marathon name (h2), title
     * (h1), date and author (h3), the optional author image, then the body inside div#report.
     */
    private void showDetails(GetReportsDetailsWrapper details) {
        setTitle("Bericht");

        WebView webView = findViewById(R.id.details_webView);

        // Set up settings.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page needs no script: its links are plain ones
        webView.getSettings().setJavaScriptEnabled(false);

        // Gallery links are handled in the app, all other links are opened externally.
        webView.setWebViewClient(new WebViewClient() {

            // Returning true in every case keeps the WebView from loading any link itself. Gallery
            // URLs go to requestImages, and every other URL goes to whatever app can view it.
            @SuppressWarnings("deprecation")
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
                    // Only the gallery check or request can throw this checked exception; it is
                    // printed and the tap has no visible effect.
                    e.printStackTrace();
                }
                return true;
            }
        });

        // The body is overwritten in the wrapper object itself, so after this details.content.html
        // no longer holds the server's text.
        details.content.html = "<div id='report'>" + details.content.html + "</div>";

        // Skipped for a null or empty image, so no empty img tag is written.
        if (details.content.author_image != null && !details.content.author_image.isEmpty()) {
            details.content.html = "<div class='authorImg'><img src='" + htmlText(details.content.author_image) + "' alt=''/></div>" + details.content.html;
        }

        details.content.html = "<h3 class='dateHead'>" + htmlText(details.content.date) + "<br/>Autor: " + htmlText(details.content.author_name) + "</h3>" + details.content.html;
        details.content.html = "<h1>" + htmlText(details.content.title) + "</h1>" + details.content.html;
        details.content.html = "<h2>" + htmlText(details.content.marathon_name) + "</h2>" + details.content.html;

        String htmlWithStyle = "<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" />" + HtmlUtil.removeTitaniumOverhead(details.content.html);

        webView.loadDataWithBaseURL("file:///android_asset/", htmlWithStyle, "text/html; charset=UTF-8", "UTF-8", null);
    }
}
