/*
 * Lists reports in a RecyclerView with pull-to-refresh and a search action in the toolbar, all
 * driven by EventBus. Pulling, clearing or closing the search, and an empty submit each post
 * GetReports; a non-empty submit posts GetReportsQuery behind a progress dialog. The full list and
 * the ads arrive as separate sticky events and are kept in fields. The list is drawn only once
 * both are present, while search results are drawn at once. The static sLastItemPosition decides
 * where each newly built adapter is scrolled.
 */
package de.evlanor.marathon4you.reports;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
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

public class ReportsListFragment extends BaseFragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    private static final String TAG = ReportsListFragment.class.getSimpleName();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private RecyclerView mRecyclerView;
    private ReportsRecyclerViewAdapter mReportsRecyclerViewAdapter;
    private GetAdsResponseWrapper mAds;
    private GetReportsResponseWrapper mReports;
    /**
     * Shared by every instance. After each draw it holds the adapter's last position, so the next
     * draw opens at the old end; a new query, refresh or resume first resets it to 0.
     */
    private static int sLastItemPosition = 0;
    private MaterialDialog mProgressDialog;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ReportsListFragment.
     */
    public static ReportsListFragment newInstance() {
        return new ReportsListFragment();
    }

    /**
     * Not sticky, so a failure posted while this fragment is not subscribed never reaches it
     * later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReportsQueryFailed(ReportsApi.Event.GetReportsQueryFailed event) {
        Log.d(TAG, "onGetReportsQueryFailed() called with: event = [" + event + "]");

        dismissProgressDialog();
        Toast.makeText(getActivity(), "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReportsQuerySucceed(ReportsApi.Event.GetReportsQuerySucceed event) {
        Log.d(TAG, "onGetReportsQuerySucceed() called with: event = [" + event + "]");

        dismissProgressDialog();

        // Nothing found?
        if (event.reports == null) {
            // Search results are drawn without the more button and without waiting for ads. A null
            // payload comes from the empty-content reply, so an empty array clears the list
            // instead of leaving the old rows.
            showReports(new GetReportsResponseWrapper.ReportListItem[0], false);
        } else {
            showReports(event.reports.content.list_items, false);
        }

        // Set after the draw, replacing the end position that showReports just stored, so the next
        // draw starts at the top.
        sLastItemPosition = 0; // Reset / scroll to top
        mSearchView.clearFocus();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetReportsSucceed(ReportsApi.Event.GetReportsSucceed getReportsSucceedEvent) {
        Log.d(TAG, "onGetReportsSucceed() called with: getReportsSucceedEvent = [" + getReportsSucceedEvent + "]");
        // Kept even while ads are missing; the ads handler draws the list once they arrive.
        mReports = getReportsSucceedEvent.reportsResponse;

        // Reports may arrive before the ads. Wait for ads.
        if (mAds != null) {
            showReports(mReports.content.list_items, true);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetAdsSucceed(AdsApi.Event.GetAdsSucceed event) {
        Log.d(TAG, "onGetAdsSucceed() called with: event = [" + event + "]");
        mAds = event.adsResponse;

        // Ensure reports have arrived.
        if (mReports != null) {
            showReports(mReports.content.list_items, true);
        }
    }

    // Ends the pull's spinner, and a redraw brings back the "more" button that asked.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReportsFailed(ReportsApi.Event.GetReportsFailed event) {
        Log.d(TAG, "onGetReportsFailed() called with: event = [" + event + "]");
        mSwipeRefreshLayout.setRefreshing(false);
        // Redrawn only when both earlier results exist; otherwise only the toast shows.
        if (mAds != null && mReports != null) {
            showReports(mReports.content.list_items, true);
        }
        Toast.makeText(getActivity(), "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportsItemSelected(final ReportsRecyclerViewAdapter.Event.ReportsItemSelected event) {
        Log.d(TAG, "onReportsItemSelected() called with: event = [" + event + "]");

        // Collapsing an open search also fires onMenuItemActionCollapse, which reloads the full
        // list.
        collapseSearchView();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ReportsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search item exists.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_reports, menu);

        mSearchMenuItem = menu.findItem(R.id.reports_search);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);

        // These search fields are first set here; collapseSearchView and onQueryTextChange use
        // them, so they depend on the menu having been created.
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setQueryHint("Berichte durchsuchen");
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_reports_list, container, false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // While the pull's spinner is showing, the collapse below makes
                // onMenuItemActionCollapse skip its own reload, so only this one request is
                // posted.
                sLastItemPosition = 0; // Reset / scroll to top
                collapseSearchView();
                EventBus.getDefault().post(new ReportsApi.Event.GetReports(ReportsApi.FETCH_ROWS_COUNT));
            }
        });

        // Set the layout manager
        Context context = mSwipeRefreshLayout.getContext();
        mRecyclerView = mSwipeRefreshLayout.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Adapter will be set later

        return mSwipeRefreshLayout;
    }

    private void collapseSearchView() {
        if (!MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
            return;
        }

        MenuItemCompat.collapseActionView(mSearchMenuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A return to the fragment starts at the top; the redraw uses the stored fields without
        // sending a new request.
        sLastItemPosition = 0; // Reset / scroll to top

        // Show the data if it is already here.
        if (mAds != null && mReports != null) {
            showReports(mReports.content.list_items, true);
        }
    }

    /**
     * Does nothing until onCreateView has set the RecyclerView. A new adapter is built on every
     * call, so the scroll position comes from sLastItemPosition, and ads may still be null on the
     * search path.
     */
    private void showReports(GetReportsResponseWrapper.ReportListItem[] reports, boolean allowMoreButton) {

        // Fragment still running?
        if (mRecyclerView != null) {
            mReportsRecyclerViewAdapter = new ReportsRecyclerViewAdapter(reports, mAds == null ? null : mAds.content.list_items, allowMoreButton);
            mRecyclerView.setAdapter(mReportsRecyclerViewAdapter);
            mRecyclerView.getLayoutManager().scrollToPosition(sLastItemPosition);

            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // Stores the last position for the next draw; with 51 items this stores 50.
            sLastItemPosition = mReportsRecyclerViewAdapter.getItemCount() - 1;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        sLastItemPosition = 0; // Reset / scroll to top

        // An empty submit reloads the full list instead of searching with an empty term.
        if (query.isEmpty()) {
            EventBus.getDefault().post(new ReportsApi.Event.GetReports(ReportsApi.FETCH_ROWS_COUNT));
        } else {
            // An indeterminate progress dialog; both query result handlers dismiss it.
            mProgressDialog = new MaterialDialog.Builder(getActivity())
                    .title("Suche Berichte")
                    .content("Suche nach Berichten mit dem Schlagwort: " + query)
                    .progress(true, 0)
                    .show();
            EventBus.getDefault().post(new ReportsApi.Event.GetReportsQuery(query));
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // When the search text is cleared, re-show the original reports.
        if (!mSearchView.isIconified() && newText.isEmpty()) {
            // Reached only when the search view is open and its text is empty, so clearing the
            // text while the view is iconified posts nothing.
            sLastItemPosition = 0; // Reset / scroll to top
            EventBus.getDefault().post(new ReportsApi.Event.GetReports(ReportsApi.FETCH_ROWS_COUNT));
        }

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true; // Return true to expand action view
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {

        // Skipped during a pull-to-refresh, which has already posted its own request.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            sLastItemPosition = 0; // Reset / scroll to top
            EventBus.getDefault().post(new ReportsApi.Event.GetReports(ReportsApi.FETCH_ROWS_COUNT));
        }

        return true; // Return true to collapse action view
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * True once a full list has been received, even if it has not been drawn yet.
     */
    @Override
    public boolean hasData() {
        return mReports != null;
    }
}
