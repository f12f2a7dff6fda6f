/*
 * Robolectric tests of the dates section (SECTION_INDEX 3) against the ContentServer. They cover
 * rows with their ad, "more" and refresh, search, the filter screen round trip, loading with no
 * ads, and a date's page with its gallery. Row counts such as 57 include the ad row and the "more"
 * row. filterPopup reaches the fragment's popup menu through reflection. editFilter drives
 * DatesFilterActivity and hands its result back to MainActivity in the order a real return takes.
 */
package de.evlanor.marathon4you;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlanor.marathon4you.ads.AdsApi;
import de.evlanor.marathon4you.dates.DatesDetailsActivity;
import de.evlanor.marathon4you.dates.DatesFilterActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DatesTest extends AppTestCase {

    // Taps the toolbar's filter button and the popup's entry: 0 all, 1 filtered, 2 edit filter
    private static void filterPopup(MainActivity activity, int entry) throws Exception {
        // The menu click opens the fragment's popup. The popup is then read from the private
        // mFilterPopupMenu field of the fragment in R.id.container.
        shadowOf(activity).clickMenuItem(R.id.menu_action_filter);
        Field popupField = activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getDeclaredField("mFilterPopupMenu");
        popupField.setAccessible(true);
        // performItemAction runs the entry's click handling as a tap would.
        PopupMenu popup = (PopupMenu) popupField.get(activity.getSupportFragmentManager().findFragmentById(R.id.container));
        ((MenuBuilder) popup.getMenu()).performItemAction(popup.getMenu().getItem(entry), 0);
    }

    /**
     * Opens the filter screen from the popup as a user does, taps the filters at these places of
     * its list and leaves it with apply, or with back; then the dates screen comes back.
     */
    private static LinearLayout editFilter(ActivityController<MainActivity> main, boolean apply, int... taps) throws Exception {
        filterPopup(main.get(), 2);
        // Entry 2 starts the filter screen for a result; this consumes that started intent.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The main screen is paused and stopped, as when the filter screen covers it.
        main.pause().stop();
        // The filter screen is built from the same intent, so it gets the extras MainActivity
        // sent.
        DatesFilterActivity filter = Robolectric.buildActivity(DatesFilterActivity.class, started.intent).setup().get();
        LinearLayout filters = (LinearLayout) filter.findViewById(R.id.filters_holder);
        for (int tap : taps) {
            // The taps are child positions in filters_holder, where headers take positions too;
            // for example 4 and 17 in the next test.
            filters.getChildAt(tap).performClick();
        }
        if (apply) {
            shadowOf(filter).clickMenuItem(R.id.filter_apply);
            // Applying the filter must finish the filter screen.
            assertTrue(filter.isFinishing());
        }
        main.restart();
        // The result is delivered after restart and before resume. Since BaseFragment registers on
        // resume, the result is handled before any sticky results arrive. Leaving with back gives
        // RESULT_CANCELED.
        shadowOf(main.get()).receiveResult(started.intent, apply ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        main.resume();
        return filters;
    }

    @Test
    public void listShowsDatesByStartWithAdsMoreAndRefresh() throws Exception {
        MainActivity activity = openSection(3, 57).get();
        assertEquals("Alle Termine", activity.getTitle().toString());
        assertEquals("03.01.2027", text(row(activity, 0), R.id.date_list_item_date_tv));
        assertEquals("Hamburg-Marathon 2027", text(row(activity, 1), R.id.date_list_item_title_tv));
        // The tip label keeps its space in row 1 (INVISIBLE, not GONE).
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.date_list_item_tipp_tv).getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.date_list_item_tipp_tv).getVisibility());
        // Row 9 is the ad, with dates at 8 and 10 on either side.
        assertNotNull(row(activity, 9).findViewById(R.id.ads_list_item_img));
        assertNotNull(row(activity, 8).findViewById(R.id.date_list_item_date_tv));
        assertEquals("Leipzig-Marathon 2027", text(row(activity, 10), R.id.date_list_item_title_tv));

        // "more" grows the list from 57 to 68 rows.
        assertMoreAndRefresh(activity, "Weitere Termine", 68);
    }

    @Test
    public void searchShowsMatchesOrNothingAndClearingOrClosingShowsTheList() throws Exception {
        MainActivity activity = openSection(3, 57).get();
        search(activity, R.id.grid_default_search, "2029");
        awaitRows(activity, 22);
        assertEquals("Berlin-Marathon 2029", text(row(activity, 0), R.id.date_list_item_title_tv));

        assertSearchEnds(activity, R.id.grid_default_search, 57);
    }

    @Test
    public void filterScreenKeepsTheChosenFiltersAndTheListAsksForThem() throws Exception {
        ActivityController<MainActivity> main = openSection(3, 57);
        MainActivity activity = main.get();

        // X-Stunden-Lauf and Skaten, under the headers Kategorien, Distanzen and Disziplin
        LinearLayout filters = editFilter(main, true, 4, 17);
        // 18 children including the headers; position 5 is the Distanzen header.
        assertEquals(18, filters.getChildCount());
        assertEquals("Distanzen", ((TextView) filters.getChildAt(5)).getText().toString());
        assertEquals("Skaten", text(filters.getChildAt(17), R.id.list_item_filter_text));
        assertNotNull(((ImageView) filters.getChildAt(17).findViewById(R.id.list_item_filter_img)).getDrawable());
        assertEquals(View.VISIBLE, filters.getChildAt(17).findViewById(R.id.list_item_filter_check_img).getVisibility());
        awaitRows(activity, 17);
        assertEquals("Gefilterte Termine", activity.getTitle().toString());
        String asked = server.requests.get(server.requests.size() - 1);
        // The last request the server saw must carry both chosen filters as true and an unchosen
        // one as false.
        assertTrue(asked.contains("&optStundenlauf=true&optUltramarathon=false&") && asked.endsWith("&optSkaten=true"));

        // A filtered date's page, then back: the same filtered dates
        row(activity, 0).performClick();
        main.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(17, list(activity).getAdapter().getItemCount());
        assertEquals("Gefilterte Termine", activity.getTitle().toString());

        // A search within the filtered dates gives 7 rows, against 22 over all dates.
        search(activity, R.id.grid_default_search, "2029");
        awaitRows(activity, 7);

        // Entry 0 shows all dates again. Entry 1 returns to the same filtered 17 without the
        // filter screen, so the chosen filter is kept.
        filterPopup(activity, 0);
        awaitRows(activity, 57);
        filterPopup(activity, 1);
        awaitRows(activity, 17);

        // Tapping the same two filters again unchecks them, which brings the list back to all 57
        // dates with the "Alle Termine" title.
        filters = editFilter(main, true, 4, 17);
        assertEquals(View.INVISIBLE, filters.getChildAt(4).findViewById(R.id.list_item_filter_check_img).getVisibility());
        awaitRows(activity, 57);
        assertEquals("Alle Termine", activity.getTitle().toString());
    }

    @Test
    public void afterBackFromTheFilterScreenOrAFailedFilterRefreshMoreAndAllDatesStillWork() throws Exception {
        final ActivityController<MainActivity> main = openSection(3, 57);
        // Back from the filter screen after a tap must change nothing. Refresh and "more" must
        // still work afterwards.
        editFilter(main, false, 1);
        pullToRefresh(main.get());

        ((Button) row(main.get(), 56).findViewById(R.id.more_items_list_item_btn)).performClick();
        awaitRows(main.get(), 68);

        // Applying a filter offline must show the problem toast, and entry 0 must then still load
        // all 57 dates.
        assertFails(new Callable<LinearLayout>() {
            @Override
            public LinearLayout call() throws Exception {
                return editFilter(main, true, 4);
            }
        });
        filterPopup(main.get(), 0);
        awaitRows(main.get(), 57);
    }

    @Test
    public void withoutAdsOrWithNoneTheDatesShowEveryDate() throws Exception {
        // The wait lets App's own ad request land first, so removing its sticky success leaves the
        // bus without ads when the list opens.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EventBus.getDefault().getStickyEvent(AdsApi.Event.GetAdsSucceed.class) != null;
            }
        });
        EventBus.getDefault().removeStickyEvent(AdsApi.Event.GetAdsSucceed.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("SECTION_INDEX", 3)).setup().get();
        search(activity, R.id.grid_default_search, "2029");
        // Without ads the search gives 20 rows, against 22 in the search test, where the ads had
        // arrived.
        awaitRows(activity, 20);

        EventBus.getDefault().postSticky(noAds());
        // After the empty ad list arrives the list shows 51 rows, and row 9, the ad's place in the
        // first test, is now a date.
        awaitRows(activity, 51);
        assertEquals("Leipzig-Marathon 2027", text(row(activity, 9), R.id.date_list_item_title_tv));
    }

    @Test
    public void rowOpensItsPageWithLinksAndTheDatesGallery() throws Exception {
        MainActivity activity = openSection(3, 57).get();
        row(activity, 0).performClick();
        // Row 0's click must start DatesDetailsActivity with its id "3000".
        assertStarted(activity, DatesDetailsActivity.class, "3000");

        String[] shown = openDetails(DatesDetailsActivity.class, "3000", "https://veranstalter.example/berlin", "http://%7Bid:100%7D)");
        assertTrue(shown[0].startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"webview.css\" /><h1>Berlin-Marathon 2027</h1>"
                + "<p><strong>03.01.2027</strong></p><div id='marathon'><p>Kategorien: Citymarathon, Marathon, Laufen.</p>"));
        assertTrue(shown[1].contains("Berlin-Marathon 2027, Bild 1"));
        // The dates flag from DetailsActivity.requestImages reaches the server as dates=1 with
        // gallery id 100.
        assertTrue(server.requests.contains("http://www.runportal.example/content_json.php?area=bilder.json&id=100&dates=1"));
    }
}
