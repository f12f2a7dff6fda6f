/*
 * Shows race dates in a pull-to-refresh list and switches it between all dates, dates under the
 * active filter and keyword search results. Requests go out as EventBus events, and the answers
 * come back to the @Subscribe methods on the main thread. Those methods cache the unfiltered dates
 * and ads and hand the rows to showDates. isShowingFilteredDates decides which request search,
 * refresh and reload send. The static sLastItemPosition is reset to 0 before a fresh load and set
 * to the last row after each draw, and it decides where the next draw scrolls to.
 */
package de.evlanor.marathon4you.dates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import de.evlanor.marathon4you.R;
import de.evlanor.marathon4you.ads.AdsApi;
import de.evlanor.marathon4you.ads.GetAdsResponseWrapper;
import de.evlanor.marathon4you.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DatesListFragment extends BaseFragment implements
        SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener,
        MenuItemCompat.OnActionExpandListener {

    private static final String TAG = DatesListFragment.class.getSimpleName();
    private static final int FILTER = 101;

    /**
     * Static, so every instance shares it. Each fresh load resets it to 0 so the list opens at the
     * top. A "more" request from the adapter does not reset it, so that redraw opens at the
     * previous end.
     */
    private static int sLastItemPosition = 0;

    /**
     * Set when the filter screen's result asks for filtered dates. While set, sticky unfiltered
     * dates and ads are ignored. It is cleared when the filtered result arrives, or its failure.
     */
    private boolean mResumeAfterFilterSetting;
    /**
     * True while the list shows dates under the active filter. It decides whether search and
     * reload post GetFilteredDates or GetDates, and it blocks redraws from cached unfiltered
     * dates.
     */
    private boolean isShowingFilteredDates;

    private RecyclerView mRecyclerView;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private PopupMenu mFilterPopupMenu;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DatesRecyclerViewAdapter mDatesRecyclerViewAdapter;
    private GetDatesResponseWrapper mDates;
    private GetAdsResponseWrapper mAds;
    /**
     * Created only for a non-empty search, and dismissed by the query and filtered result
     * handlers.
     */
    private MaterialDialog mProgressDialog;

    public static DatesListFragment newInstance() {
        return new DatesListFragment();
    }
    
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // A swipe refresh collapses the search view before requesting dates itself, so skipping
        // the reload while refreshing avoids a second request.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            requestDates();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        sLastItemPosition = 0;

        // An empty submit just reloads the current mode and shows no dialog.
        if (query.isEmpty()) {
            requestDates();
        } else {
            mProgressDialog = new MaterialDialog.Builder(getActivity())
                    .title("Suche Termine")
                    .content("Suche nach Terminen mit dem Schlagwort: " + query)
                    .progress(true, 0)
                    .show();
            // In filtered mode the keyword goes out with the filter and its answer arrives in
            // onGetFilteredDatesSucceed. Otherwise onGetDatesQuerySucceed or onGetDatesQueryFailed
            // answers.
            if (isShowingFilteredDates) {
                EventBus.getDefault().post(new DatesApi.Event.GetFilteredDates(query));
            } else {
                EventBus.getDefault().post(new DatesApi.Event.GetDatesQuery(query));
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Called on every keystroke, but only clearing the text of the open search field reloads
        // the list of the current mode.
        if (!mSearchView.isIconified() && query.isEmpty()) {
            requestDates();
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDatesItemSelected(DatesRecyclerViewAdapter.Event.DatesItemSelected event) {
        Log.d(TAG, "onDatesItemSelected() called with: event = [" + event + "]");
        // Collapsing also fires onMenuItemActionCollapse, which reloads dates unless a refresh is
        // running.
        collapseSearchView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDatesQuerySucceed(DatesApi.Event.GetDatesQuerySucceed event) {
        Log.d(TAG, "onGetDatesQuerySucceed() called with: event = [" + event + "]");
        dismissProgressDialog();
        // A null result draws an empty list, and search results get no "more" button.
        if (event.dates == null) {
            showDates(new GetDatesResponseWrapper.DateListItem[]{}, false);
        } else {
            showDates(event.dates.content.list_items, false);
        }
        // showDates has just stored the last row, so resetting after the draw makes the next draw
        // start at the top.
        sLastItemPosition = 0;
        mSearchView.clearFocus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDatesQueryFailed(DatesApi.Event.GetDatesQueryFailed event) {
        Log.d(TAG, "onGetDatesQueryFailed() called with: event = [" + event + "]");
        dismissProgressDialog();

        Toast.makeText(getActivity(), "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends the pull's spinner, and a redraw of the unfiltered dates brings back the "more" button
     * that asked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDatesFailed(DatesApi.Event.GetDatesFailed event) {
        Log.d(TAG, "onGetDatesFailed() called with: event = [" + event + "]");
        mSwipeRefreshLayout.setRefreshing(false);
        if (!isShowingFilteredDates && mAds != null && mDates != null) {
            showDates(mDates.content.list_items, true);
        }
        Toast.makeText(getActivity(), "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sticky, so the last result is delivered again on registration. Dates and ads can arrive in
     * either order, and the list is drawn only once both are present, and not in filtered mode.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetDatesSucceed(DatesApi.Event.GetDatesSucceed getDatesSucceedEvent) {
        Log.d(TAG, "onGetDatesSucceed() called with: getDatesSucceedEvent = [" + getDatesSucceedEvent + "]");
        if (!mResumeAfterFilterSetting) {
            // Each success replaces the cache, so the longer list that "more" fetches supersedes
            // the shorter one.
            mDates = getDatesSucceedEvent.datesResponse;

            if (mAds != null && !isShowingFilteredDates) {
                showDates(mDates.content.list_items, true);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetAdsSucceed(AdsApi.Event.GetAdsSucceed event) {
        Log.d(TAG, "onGetAdsSucceed() called with: event = [" + event + "]");
        // Only the first ads result is kept, and later ones are ignored.
        if (!mResumeAfterFilterSetting && mAds == null) {
            mAds = event.adsResponse;
            if (mDates != null) {
                showDates(mDates.content.list_items, true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFilteredDatesSucceed(DatesApi.Event.GetFilteredDatesSucceed event) {
        Log.d(TAG, "onGetFilteredDatesSucceed() called with: event = [" + event + "]");
        dismissProgressDialog();
        // Reset before drawing so the filtered list opens at its top.
        sLastItemPosition = 0;
        if (event.filteredDates == null) {
            showDates(new GetDatesResponseWrapper.DateListItem[]{}, false);
        } else {
            showDates(event.filteredDates.content.list_items, false);
        }
        if (mResumeAfterFilterSetting) {
            mResumeAfterFilterSetting = false;
        }
    }

    /**
     * No filtered result is coming, so unfiltered dates and ads count again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFilteredDatesFailed(DatesApi.Event.GetFilteredDatesFailed event) {
        Log.d(TAG, "onGetFilteredDatesFailed() called with: event = [" + event + "]");
        dismissProgressDialog();
        mSwipeRefreshLayout.setRefreshing(false);
        mResumeAfterFilterSetting = false;
        Toast.makeText(getActivity(), "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called, and it creates mSearchMenuItem and
        // mSearchView for the search handlers.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dates, menu);
        mSearchMenuItem = menu.findItem(R.id.grid_default_search);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setQueryHint("Termine durchsuchen");
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        if (item.getItemId() == R.id.menu_action_filter) {
            // The popup is rebuilt on each tap and anchored to the filter action's view found in
            // the activity.
            mFilterPopupMenu = new PopupMenu(getActivity(), getActivity().findViewById(R.id.menu_action_filter));
            mFilterPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    collapseSearchView();
                    sLastItemPosition = 0;
                    // Items are told apart by the order given when they are added below: 0 is all
                    // dates, 1 is filtered dates and 2 opens the filter screen.
                    switch (item.getOrder()) {
                        case 0:
                            isShowingFilteredDates = false;
                            // Asks again for only the first FETCH_ROWS_COUNT rows, which drops
                            // rows loaded through "more".
                            EventBus.getDefault().post(new DatesApi.Event.GetDates(DatesApi.FETCH_ROWS_COUNT));
                            getActivity().setTitle(R.string.all_dates);
                            break;
                        case 1:
                            isShowingFilteredDates = true;
                            // A null query asks for the active filter without a keyword.
                            EventBus.getDefault().post(new DatesApi.Event.GetFilteredDates(null));
                            getActivity().setTitle(R.string.filtered_dates);
                            break;
                        case 2:
                            // The outcome is handled in onActivityResult under request code
                            // FILTER.
                            startActivityForResult(new Intent(getActivity(), DatesFilterActivity.class), FILTER);
                            break;
                    }
                    return false;
                }
            });
            mFilterPopupMenu.getMenu().add(0, 0, 0, R.string.all_dates);
            mFilterPopupMenu.getMenu().add(1, 1, 1, R.string.filtered_dates);
            mFilterPopupMenu.getMenu().add(2, 2, 2, R.string.edit_filter);
            mFilterPopupMenu.show();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is the SwipeRefreshLayout itself, with the RecyclerView inside. No
        // adapter is set until showDates runs.
        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_dates_list, container, false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                collapseSearchView();
                requestDates();
            }
        });

        Context context = mSwipeRefreshLayout.getContext();
        mRecyclerView = mSwipeRefreshLayout.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        return mSwipeRefreshLayout;
    }

    private void collapseSearchView() {
        if (MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
        }
    }

    /**
     * Reloads the current mode from the first page. Refresh, collapsing the search and clearing or
     * submitting an empty query all use it.
     */
    private void requestDates() {
        sLastItemPosition = 0;
        if (isShowingFilteredDates) {
            EventBus.getDefault().post(new DatesApi.Event.GetFilteredDates(null));
        } else {
            EventBus.getDefault().post(new DatesApi.Event.GetDates(DatesApi.FETCH_ROWS_COUNT));
        }

    }

    /**
     * Redraws the unfiltered dates from cached data and starts again at the top. The filtered list
     * is not cached and stays as it is drawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        sLastItemPosition = 0;
        if (!isShowingFilteredDates && mAds != null && mDates != null) {
            showDates(mDates.content.list_items, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER && resultCode == Activity.RESULT_OK) {
            sLastItemPosition = 0;
            // With no active filter items there is nothing to filter, so the list falls back to
            // all dates.
            if (DatesFilter.activeFilterItems().length == 0) {
                isShowingFilteredDates = false;
                EventBus.getDefault().post(new DatesApi.Event.GetDates(DatesApi.FETCH_ROWS_COUNT));
                getActivity().setTitle(R.string.all_dates);
            } else {
                isShowingFilteredDates = true;
                // Only this path sets the flag. Choosing filtered dates from the popup does not
                // set it.
                mResumeAfterFilterSetting = true;
                EventBus.getDefault().post(new DatesApi.Event.GetFilteredDates(null));
                getActivity().setTitle(R.string.filtered_dates);
            }
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Without ads the adapter has no ad rows. Before the view exists this does nothing. It scrolls
     * to the previous last row, then stores the new one. Example: 50 dates drawn in 57 rows store
     * 56. After "more" loads 100, the list opens at row 56, the old end.
     */
    private void showDates(GetDatesResponseWrapper.DateListItem[] dates, boolean allowMoreButton) {
        if (mRecyclerView != null) {
            // A new adapter is built on every draw, so the rows are sorted again and any running
            // "more" spinner goes away with the old adapter.
            mDatesRecyclerViewAdapter = new DatesRecyclerViewAdapter(dates, mAds == null ? null : mAds.content.list_items, allowMoreButton);
            mRecyclerView.setAdapter(mDatesRecyclerViewAdapter);
            mRecyclerView.getLayoutManager().scrollToPosition(sLastItemPosition);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            sLastItemPosition = mDatesRecyclerViewAdapter.getItemCount() - 1;
        }
    }

    @Override
    public boolean hasData() {
        // True once an unfiltered result has been cached, even while filtered dates are shown.
        return mDates != null;
    }

    @Override
    public int getTitle() {
        // Matches the titles set when the mode is switched in the popup and in onActivityResult.
        return isShowingFilteredDates ? R.string.filtered_dates : R.string.all_dates;
    }
}
