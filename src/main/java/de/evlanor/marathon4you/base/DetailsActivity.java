/*
 * Base for the details screens. It is subscribed on the EventBus while started and turns gallery
 * links into image requests. Subclasses test a tapped URL with isGalleryRequest, and for a match
 * call requestImages, which posts GetImages with the digits of the link as the gallery id. A
 * GetImagesSucceed is rendered as an HTML gallery in a WebView inside a dialog. A GetImagesFailed
 * shows a toast.
 */
package de.evlanor.marathon4you.base;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import de.evlanor.marathon4you.dates.DatesDetailsActivity;
import de.evlanor.marathon4you.images.GetImagesResponseWrapper;
import de.evlanor.marathon4you.images.ImagesApi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A details page. It is registered on the EventBus while shown, and opens the galleries that the
 * page links to.
 */
public abstract class DetailsActivity extends AppCompatActivity {

    private final static String TAG = DetailsActivity.class.getSimpleName();

    /**
     * The page's gallery link href="#" onclick="Ti.App.fireEvent('openGallery', {id:17})" as
     * HtmlUtil rewrites it: href="http://{id:17})".
     */
    private static final String GALLERY_LINK = "http://{id:";

    /**
     * Registration is paired with onStop, so a result that arrives while another screen covers
     * this one is not delivered here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // The WebView hands over the link encoded
    protected boolean isGalleryRequest(String url) throws UnsupportedEncodingException {
        return URLDecoder.decode(url, "UTF-8").startsWith(GALLERY_LINK);
    }

    protected void requestImages(String url) throws UnsupportedEncodingException {
        String galleryId = URLDecoder.decode(url, "UTF-8").replaceAll("\\D+", "");
        EventBus.getDefault().post(new ImagesApi.Event.GetImages(galleryId, this instanceof DatesDetailsActivity));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetImagesSucceed(ImagesApi.Event.GetImagesSucceed event) {
        Log.d(TAG, "onGetImagesSucceed() called with: event = [" + event + "]");

        StringBuilder html = new StringBuilder("<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" />");
        for (GetImagesResponseWrapper.ImagesListItem image : event.images.content.list_items) {
            html.append("<div class='gallery'><img src='").append(image.url).append("' alt=''/><br/>")
                    .append(htmlText(image.title))
                    .append("<br/><span class='copyright'>© ")
                    .append(htmlText(image.copyright)).append("</span></div>");
        }

        // Each result builds a new WebView and dialog, and OK only closes the dialog.
        WebView webView = new WebView(this);
        webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html; charset=UTF-8", "UTF-8", null);
        new AlertDialog.Builder(this).setView(webView).setPositiveButton(android.R.string.ok, null).show();
    }

    // A text of the server's as it reads on the page
    protected static String htmlText(String value) {
        // String.valueOf turns a null into the text "null". htmlEncode then escapes markup
        // characters; for example "A & B" becomes "A &amp; B".
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetImagesFailed(ImagesApi.Event.GetImagesFailed event) {
        Log.d(TAG, "onGetImagesFailed() called with: event = [" + event + "]");
        // AppTestCase.assertToast waits for this exact text.
        Toast.makeText(this, "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }
}
