/*
 * Shows the details of one date. onCreate asks DatesApi for the item named by the ITEM_ID extra
 * and shows a loading title; the sticky result events, delivered on the main thread, then either
 * render the page or show an error toast. The page is built by wrapping the server HTML with a
 * title and date header, passing it through HtmlUtil and loading it with a stylesheet from the app
 * assets. No tapped link opens inside the WebView: gallery links go to requestImages, and every
 * other link is handed to an outside app.
 */
package de.evlanor.marathon4you.dates;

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

public class DatesDetailsActivity extends DetailsActivity {
    /**
     * The item id must be put under this extra key; without it, the request is posted with a null
     * id.
     */
    public static final String ITEM_ID = "ITEM_ID";

    private static final String TAG = DatesDetailsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        final String itemId = getIntent().getStringExtra(ITEM_ID);
        // This is a plain post, not a sticky one, so the request reaches DatesApi only if DatesApi
        // is registered when it is posted; otherwise it is lost.
        EventBus.getDefault().post(new DatesApi.Event.GetDatesDetails(itemId));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.dates_blue));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatesDetailsActivity.this.finish();
            }
        });
        setTitle("Lade Termin…");
    }

    /**
     * The sticky subscription also picks up a result posted before this screen registered.
     * Removing it stops the next details screen from receiving this item again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetDatesDetailsSucceed(DatesApi.Event.GetDatesDetailsSucceed event) {
        Log.d(TAG, "onGetDatesDetailsSucceed() called with: event = [" + event + "]");
        EventBus.getDefault().removeStickyEvent(DatesApi.Event.GetDatesDetailsSucceed.class);
        showDetails(event.datesDetails);
    }

    // No page is coming: the toast says so, where "Lade Termin…" would stay without a word
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetDatesDetailsFailed(DatesApi.Event.GetDatesDetailsFailed event) {
        Log.d(TAG, "onGetDatesDetailsFailed() called with: event = [" + event + "]");
        // The failure event is cleared for the same reason, so a later screen does not open with
        // this error.
        EventBus.getDefault().removeStickyEvent(DatesApi.Event.GetDatesDetailsFailed.class);
        Toast.makeText(this, "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    private void showDetails(GetDatesDetailsWrapper details) {
        setTitle("Termin");

        WebView webView = findViewById(R.id.details_webView);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page needs no script: its links are plain ones
        webView.getSettings().setJavaScriptEnabled(false);
        // Because the override returns true for every URL, all navigation is kept out of this
        // WebView.
        webView.setWebViewClient(new WebViewClient() {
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
                    // Only isGalleryRequest or requestImages can throw this exception here; in
                    // that case the tap is logged and dropped.
                    e.printStackTrace();
                }
                return true;
            }
        });

        // The HTML is built outward and overwrites the wrapper's html field: the content goes into
        // div#marathon, the bold date goes in front, and the title heading goes on top, giving
        // <h1>T</h1><p><strong>D</strong></p><div id='marathon'>…</div>.
        details.content.html = "<div id='marathon'>" + details.content.html + "</div>";
        details.content.html = "<p><strong>" + htmlText(details.content.date) + "</strong></p>" + details.content.html;
        details.content.html = "<h1>" + htmlText(details.content.title) + "</h1>" + details.content.html;
        // The relative href resolves against the base URL below, so webview.css is loaded from the
        // app's assets folder.
        String htmlWithStyle = "<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" />" + HtmlUtil.removeTitaniumOverhead(details.content.html);
        webView.loadDataWithBaseURL("file:///android_asset/", htmlWithStyle, "text/html; charset=UTF-8", "UTF-8", null);
    }

}
