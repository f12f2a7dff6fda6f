/*
 * Robolectric tests of the reports section of MainActivity, built like the news tests but on
 * section 2, with report row ids and the reports search field. Besides the list, ads and search,
 * they post an empty ad list as a sticky EventBus event and check that the rows close up. They
 * also open a report whose page carries its author's picture. Finally they check that
 * ReportsDetailsActivity shows a toast both for an unknown report id and for a gallery link with
 * an unknown id.
 */
package de.evlanor.marathon4you;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import de.evlanor.marathon4you.reports.ReportsDetailsActivity;

import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends AppTestCase {

    @Test
    public void listShowsNewestFirstWithAdsMoreAndRefresh() throws Exception {
        MainActivity activity = openSection(2, 63).get();
        assertEquals("09.12.2026 - Berlin", text(row(activity, 0), R.id.report_list_item_date_event_name_tv));
        assertEquals("Köln-Marathon: Regen, Wind und Glück", text(row(activity, 1), R.id.report_list_item_title_tv));
        assertTrue(row(activity, 10).findViewById(R.id.ads_list_item_img) != null);
        assertEquals("Mein erster Swiss Alpine Davos", text(row(activity, 6), R.id.report_list_item_title_tv));

        assertMoreAndRefresh(activity, "Weitere Berichte", 75);

        // With an empty ad list, no row is an ad
        EventBus.getDefault().postSticky(noAds());
        awaitRows(activity, 51);
        // The title at row 6 moves up to row 5 once ads are gone, so exactly one ad row stood
        // among rows 0 to 5 before.
        assertEquals("Mein erster Swiss Alpine Davos", text(row(activity, 5), R.id.report_list_item_title_tv));
    }

    @Test
    public void searchShowsMatchesOrNothingAndClearingOrClosingShowsTheList() throws Exception {
        MainActivity activity = openSection(2, 63).get();
        search(activity, R.id.reports_search, "Mauerweg");
        awaitRows(activity, 3);
        assertEquals("Der Mauerweglauf als Zugläufer", text(row(activity, 0), R.id.report_list_item_title_tv));

        assertSearchEnds(activity, R.id.reports_search, 63);
    }

    @Test
    public void rowOpensItsPageWithTheAuthorsPictureLinksAndGallery() throws Exception {
        MainActivity activity = openSection(2, 63).get();
        row(activity, 7).performClick();
        assertStarted(activity, ReportsDetailsActivity.class, "2006");

        String[] shown = openDetails(ReportsDetailsActivity.class, "2006", "https://veranstalter.example/mainz", "http://%7Bid:206%7D)");
        // Report pages add the author to the date header and an authorImg div with the author's
        // picture before the report body.
        assertTrue(shown[0].startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" /><h2>Mainz</h2>"
                + "<h1>Gutenberg-Marathon Mainz: Regen, Wind und Glück</h1><h3 class='dateHead'>15.11.2026<br/>Autor: Anna Berger</h3>"
                + "<div class='authorImg'><img src='http://www.runportal.example/bilder/autor0.png' alt=''/></div>"
                + "<div id='report'><p>Anna Berger berichtet.</p>"));
        assertTrue(shown[1].contains("Gutenberg-Marathon Mainz: Regen, Wind und Glück, Bild 1"));
    }

    @Test
    public void unknownReportOrGalleryShowsTheToast() throws Exception {
        // The activity is built inside the Callable, so its setup, and any toast it raises, runs
        // under assertToast.
        assertToast(new Callable<Activity>() {
            @Override
            public Activity call() {
                return Robolectric.buildActivity(ReportsDetailsActivity.class, new Intent().putExtra("ITEM_ID", "2999")).setup().get();
            }
        });

        Activity report = Robolectric.buildActivity(ReportsDetailsActivity.class, new Intent().putExtra("ITEM_ID", "2006")).setup().get();
        final WebView webView = (WebView) report.findViewById(R.id.details_webView);
        // An existing report's page is awaited first, so the toast checked next comes from the
        // gallery link, not from loading the report.
        awaitPage(webView);
        assertToast(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The URL goes straight to the WebViewClient the activity installed, as a link
                // click in the page would.
                return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://%7Bid:999%7D)");
            }
        });
    }
}
