/*
 * Robolectric tests of HomeActivity against the ContentServer. One test checks the version text,
 * waits for the home ad image and taps each section button. Each tap must start an activity with
 * SECTION_INDEX 1 to 3 in button order. The other test opens the imprint from its button and
 * checks that the page loads with the stylesheet link first.
 */
package de.evlanor.marathon4you;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import de.evlanor.marathon4you.home.HomeActivity;
import de.evlanor.marathon4you.imprint.ImprintActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    /**
     * Views are found by their shown text, and the first match is clicked. get(0) throws if no
     * view has the word.
     */
    private static void tap(HomeActivity home, String word) {
        ArrayList<View> buttons = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(buttons, word, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    @Test
    public void homeShowsVersionAHomeAdAndOpensTheSections() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("2.0.8", text(home.getWindow().getDecorView(), R.id.home_tv_version));

        final ImageView ad = (ImageView) home.findViewById(R.id.home_img_ads);
        // The ad image comes from the sticky ad result and a download, so the test waits until a
        // drawable is set.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.getDrawable() != null;
            }
        });
        // The server must have been asked for a home ad image named home plus one digit.
        assertTrue(server.requests.toString().matches(".*/werbung/home\\d\\.png.*"));

        String[] words = {"Meldungen", "Laufberichte", "Termine"};
        // Button words[i - 1] must start its section with SECTION_INDEX i, and each started intent
        // is consumed in turn.
        for (int section = 1; section <= 3; section++) {
            tap(home, words[section - 1]);
            assertEquals(section, shadowOf(home).getNextStartedActivity().getIntExtra("SECTION_INDEX", 0));
        }
    }

    @Test
    public void imprintShowsItsPageWithTheStyleSheet() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(home, "Impressum");
        // The imprint screen is built from the intent the home button started.
        ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        String page = awaitPage((WebView) imprint.findViewById(R.id.imprint_webView));
        assertTrue(page.startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" /><div id=\"imprint\"><h1>Impressum</h1>"));
    }
}
