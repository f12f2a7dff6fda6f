/*
 * Robolectric tests of the news section of MainActivity, each opened with the same openSection
 * call, covering the list's rows, an ad row's click, keyword search, a failing search and the
 * details page a row opens. Rows are read by position and view id, so the assertions fix both the
 * order of items and where ad rows fall among them. The details test runs in two steps. First the
 * row click must start NewsDetailsActivity for the item's id. Then the page opened for that id is
 * checked for its HTML, a gallery caption and the gallery request that the server logged.
 */
package de.evlanor.marathon4you;

import android.content.Intent;
import android.view.View;

import de.evlanor.marathon4you.news.NewsDetailsActivity;

import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTestCase {

    @Test
    public void listShowsNewestFirstWithAdsMoreAndRefresh() throws Exception {
        MainActivity activity = openSection(1, 63).get();
        assertEquals("10.12.2026 - Berlin", text(row(activity, 0), R.id.news_list_item_date_marathon_name_tv));
        assertEquals("Streckenrekord beim Hamburg-Marathon", text(row(activity, 1), R.id.news_list_item_title_tv));
        // Row 0's item shows no picture and row 1's does, so both image states are covered.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.news_list_item_img).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.news_list_item_img).getVisibility());
        // Position 5 is an ad row, and the news title at position 6 shows that items go on after
        // it.
        assertTrue(row(activity, 5).findViewById(R.id.ads_list_item_img) != null);
        assertEquals("Startunterlagen für den Rennsteiglauf", text(row(activity, 6), R.id.news_list_item_title_tv));

        assertMoreAndRefresh(activity, "Weitere Meldungen", 75);
    }

    @Test
    public void adRowOpensTheAdvertisersPage() throws Exception {
        MainActivity activity = openSection(1, 63).get();
        row(activity, 5).findViewById(R.id.ads_list_item_img).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The pattern accepts any of three advertiser addresses, so the test holds whichever ad
        // fills row 5.
        assertTrue(intent.getDataString().matches("https://www\\.(trinkflasche|startnummer|laufshirt)\\.example/"));
    }

    @Test
    public void searchShowsMatchesOrNothingAndClearingOrClosingShowsTheList() throws Exception {
        MainActivity activity = openSection(1, 63).get();
        search(activity, R.id.news_search, "Rennsteig");
        awaitRows(activity, 3);
        for (int position = 0; position < 3; position++) {
            // contains is case-sensitive, so each of the three titles must hold the word exactly
            // as typed.
            assertTrue(text(row(activity, position), R.id.news_list_item_title_tv).contains("Rennsteig"));
        }

        assertSearchEnds(activity, R.id.news_search, 63);
    }

    @Test
    public void failedSearchShowsTheToast() throws Exception {
        final MainActivity activity = openSection(1, 63).get();
        assertFails(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                search(activity, R.id.news_search, "Berlin");
                return null;
            }
        });
        // After the failed search the adapter still holds 63 items, the count openSection was
        // given, so a failure leaves the list as it was.
        assertEquals(63, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void rowOpensItsPageWithLinksAndGallery() throws Exception {
        MainActivity activity = openSection(1, 63).get();
        row(activity, 0).performClick();
        assertStarted(activity, NewsDetailsActivity.class, "1000");

        // %7B and %7D are percent-encoded braces, and the rendered page holds them as literal
        // braces.
        String[] shown = openDetails(NewsDetailsActivity.class, "1000", "https://veranstalter.example/berlin", "http://%7Bid:100%7D)");
        assertTrue(shown[0].startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" /><h2>Berlin</h2>"
                + "<h1>Anmeldung zum Berlin-Marathon geöffnet</h1><h3 class='dateHead'>10.12.2026<br/>Quelle: Pressestelle Berlin-Marathon</h3>"
                + "<div id='news'><p>Meldung vom 10.12.2026.</p><p><a href=\"https://veranstalter.example/berlin\">"));
        assertTrue(shown[0].contains("<a href=\"http://{id:100})\">Bildergalerie</a>"));
        assertTrue(shown[1].contains("Anmeldung zum Berlin-Marathon geöffnet, Bild 2<br/><span class='copyright'>© Foto: Anna Berger</span>"));
        // The gallery id from the link must show up in a logged request for the pictures area.
        assertTrue(server.requests.contains("http://www.runportal.example/content_json.php?area=bilder.json&id=100"));
    }
}
