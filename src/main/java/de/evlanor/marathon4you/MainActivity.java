/*
 * Shows one list section picked by the SECTION_INDEX extra and turns the list's EventBus events
 * into screen starts. onCreate picks three things for the section: the list fragment, the
 * first-rows request event and the toolbar color. The activity is subscribed on the EventBus from
 * onStart to onStop. While subscribed, row selections open the matching details activity with an
 * ITEM_ID extra, and ad taps open the ad URL with ACTION_VIEW. onPostResume posts the stored
 * first-rows request, but only when the fragment reports that it has no data.
 */
package de.evlanor.marathon4you;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import de.evlanor.marathon4you.ads.AdsEvent;
import de.evlanor.marathon4you.base.BaseFragment;
import de.evlanor.marathon4you.dates.DatesApi;
import de.evlanor.marathon4you.dates.DatesDetailsActivity;
import de.evlanor.marathon4you.dates.DatesListFragment;
import de.evlanor.marathon4you.dates.DatesRecyclerViewAdapter;
import de.evlanor.marathon4you.news.NewsApi;
import de.evlanor.marathon4you.news.NewsDetailsActivity;
import de.evlanor.marathon4you.news.NewsListFragment;
import de.evlanor.marathon4you.news.NewsRecyclerViewAdapter;
import de.evlanor.marathon4you.reports.ReportsApi;
import de.evlanor.marathon4you.reports.ReportsDetailsActivity;
import de.evlanor.marathon4you.reports.ReportsListFragment;
import de.evlanor.marathon4you.reports.ReportsRecyclerViewAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the list of the section SECTION_INDEX (1 news, 2 reports, 3 dates) and opens what its rows
 * and ads lead to.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set once in onCreate, and asked in every onPostResume whether its rows are loaded.
     */
    private BaseFragment mFragment;
    /**
     * The same event instance is posted again on each resume that finds the list empty.
     */
    private Object mFirstRowsRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        int color;
        // A missing extra defaults to 1, and any value other than 2 or 3 also falls to the news
        // branch.
        switch (getIntent().getIntExtra("SECTION_INDEX", 1)) {
            case 2:
                mFragment = ReportsListFragment.newInstance();
                mFirstRowsRequest = new ReportsApi.Event.GetReports(ReportsApi.FETCH_ROWS_COUNT);
                color = R.color.reports_brown;
                break;
            case 3:
                mFragment = DatesListFragment.newInstance();
                mFirstRowsRequest = new DatesApi.Event.GetDates(DatesApi.FETCH_ROWS_COUNT);
                color = R.color.dates_blue;
                break;
            default:
                mFragment = NewsListFragment.newInstance();
                // News sizes its first page with NewsApi.FETCH_AMOUNT, while the other two
                // sections use their FETCH_ROWS_COUNT.
                mFirstRowsRequest = new NewsApi.Event.GetNews(NewsApi.FETCH_AMOUNT);
                color = R.color.news_orange;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(color));
        setSupportActionBar(toolbar);

        // commit() is asynchronous, so the fragment is not yet attached or resumed when the title
        // is set on the next line.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();
        // getTitle returns a string resource id, which is R.string.app_name unless the fragment
        // overrides it.
        setTitle(mFragment.getTitle());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice, so registration must stay
        // paired with the unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // The list is resumed here and has had its sticky results
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // On a return from a details screen the rows are already there, so no second request goes
        // out.
        if (!mFragment.hasData()) {
            EventBus.getDefault().post(mFirstRowsRequest);
        }
    }

    /**
     * MAIN mode makes the start below run on the UI thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewsItemSelected(NewsRecyclerViewAdapter.Event.NewsItemSelected event) {
        startDetailsActivity(NewsDetailsActivity.class, event.itemId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportsItemSelected(ReportsRecyclerViewAdapter.Event.ReportsItemSelected event) {
        startDetailsActivity(ReportsDetailsActivity.class, event.itemId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDatesItemSelected(DatesRecyclerViewAdapter.Event.DatesItemSelected event) {
        startDetailsActivity(DatesDetailsActivity.class, event.itemId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowAd(AdsEvent.ShowAd event) {
        // The URL is parsed exactly as the ad data gave it, and any app that handles ACTION_VIEW
        // for it may open.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.url)));
    }

    private void startDetailsActivity(Class<?> detailsActivity, String itemId) {
        // Each details activity reads the row's id back under the key "ITEM_ID", which
        // AppTestCase.assertStarted checks.
        startActivity(new Intent(this, detailsActivity).putExtra("ITEM_ID", itemId));
    }
}
