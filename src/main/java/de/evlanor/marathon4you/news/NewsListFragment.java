/*
 * Keeps the latest news and ads responses received over the event bus and redraws the list through
 * showNews whenever both are present. A pull to refresh, the "more" button, and an emptied or
 * closed search each post a GetNews request, whose answer arrives again in onGetNewsSucceed. A
 * submitted search posts GetNewsQuery, and its result is shown without the "more" button. The
 * static sLastItemPosition carries the scroll target from one showNews call to the next, and it is
 * reset to 0 wherever the list should start at the top.
 */
package de.evlanor.marathon4you.news;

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

/**
 * Shows the news list with ads mixed in. The list is built only once both the news and the ads
 * responses are present, so that it has its ads.
 */
public class NewsListFragment extends BaseFragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    private static final String TAG = NewsListFragment.class.getSimpleName();
    /**
     * Static, so it is shared by all instances and outlives a recreated fragment. showNews reads
     * it as the scroll target and then sets it to the last row; the other paths reset it to 0.
     */
    private static int sLastItemPosition = 0;
    private RecyclerView mRecyclerView;
    private NewsRecyclerViewAdapter mNewsRecyclerViewAdapter;
    /**
     * Latest full news response, null until the first GetNewsSucceed; hasData reports on it.
     * Search results are never stored here.
     */
    private GetNewsResponseWrapper mNews;
    private MaterialDialog mProgressDialog;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    /**
     * Latest ads response; until it is set, arriving news is held back rather than drawn.
     */
    private GetAdsResponseWrapper mAds;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewsListFragment() {
    }

    public static NewsListFragment newInstance() {
        return new NewsListFragment();
    }


    /**
     * Sticky, so a GetNewsSucceed posted before this fragment registered is delivered on
     * registration, along with every later one, on the main thread. The answers to "more" and
     * refresh requests also land here and redraw with the button.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetNewsSucceed(NewsApi.Event.GetNewsSucceed event) {
        Log.d(TAG, "onGetNewsSucceed() called with: " + "event = [" + event + "]");
        mNews = event.newsResponse;
        if (mAds != null) {
            showNews(mNews.content.list_items,true);
        }
    }

    /**
     * Sticky like the news handler; whichever of the two arrives second triggers the first
     * drawing. Example: if ads come first the list stays empty, and the later news draws both.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetAdsSucceed(AdsApi.Event.GetAdsSucceed event) {
        Log.d(TAG, "onGetAdsSucceed() called with: " + "event = [" + event + "]");
        mAds = event.adsResponse;
        if (mNews != null) {
            showNews(mNews.content.list_items,true);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetNewsQuerySucceed(NewsApi.Event.GetNewsQuerySucceed event) {
        Log.d(TAG, "onGetNewsQuerySucceed() called with: " + "event = [" + event + "]");
        // The progress dialog is only created for a non-empty submitted query, so it may be null
        // here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // A null response shows an empty list; search results never get the "more" button.
        if (event.newsResponse == null) {
            showNews(new GetNewsResponseWrapper.NewsListItem[0],false);
        } else {
            showNews(event.newsResponse.content.list_items,false);
        }
        // This runs after showNews, which set the target to the last row, so the next redraw
        // starts at the top again.
        sLastItemPosition = 0;
        mSearchView.clearFocus();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewsItemSelected(NewsRecyclerViewAdapter.Event.NewsItemSelected event) {
        Log.d(TAG, "onNewsItemSelected() called with: " + "event = [" + event + "]");
        // Collapsing the search also triggers onMenuItemActionCollapse, which reloads the full
        // news unless a refresh is running.
        collapseSearchView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetNewsQueryFailed(NewsApi.Event.GetNewsQueryFailed event) {
        Log.d(TAG, "onGetNewsQueryFailed() called with: " + "event = [" + event + "]");
        // Same dismissal as on success; the list keeps whatever it showed before the search.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(getActivity(), "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }


    /**
     * Ends the pull's spinner, and a redraw brings back the "more" button that asked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetNewsFailed(NewsApi.Event.GetNewsFailed event) {
        Log.d(TAG, "onGetNewsFailed() called with: " + "event = [" + event + "]");
        mSwipeRefreshLayout.setRefreshing(false);
        // Redraws only when both responses are present, as elsewhere; the error toast is shown
        // either way.
        if (mAds != null && mNews != null) {
            showNews(mNews.content.list_items,true);
        }
        Toast.makeText(getActivity(), "Es ist ein Problem aufgetreten. Versuchen Sie es noch einmal.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework does not call onCreateOptionsMenu, so mSearchMenuItem and
        // mSearchView would never be set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_news, menu);
        // These two fields are set only here, and the search and collapse code below relies on
        // them.
        mSearchMenuItem = menu.findItem(R.id.news_search);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setQueryHint("Meldungen durchsuchen");
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the SwipeRefreshLayout itself, with the RecyclerView inside it.
        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_news_list, container, false);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts from the top and leaves search mode. When the pull calls
                // onRefresh, the layout is already refreshing, so the collapse posts no second
                // request.
                sLastItemPosition = 0;
                collapseSearchView();
                // Asks for the first FETCH_AMOUNT items; the answer comes back as GetNewsSucceed.
                EventBus.getDefault().post(new NewsApi.Event.GetNews(NewsApi.FETCH_AMOUNT));
            }
        });

        Context context = mSwipeRefreshLayout.getContext();
        mRecyclerView = mSwipeRefreshLayout.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        return mSwipeRefreshLayout;
    }

    private void collapseSearchView() {
        // Only an expanded search is collapsed; that collapse then leads to
        // onMenuItemActionCollapse.
        if (MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
            MenuItemCompat.collapseActionView(mSearchMenuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen redraws the stored news from the top with a fresh adapter.
        sLastItemPosition = 0;
        if (mAds != null && mNews != null) {
            showNews(mNews.content.list_items,true);
        }
    }

    /**
     * Without ads the adapter has no ad rows. A new adapter replaces the old one on every call,
     * then the list scrolls to the target stored by the previous call.
     */
    private void showNews(GetNewsResponseWrapper.NewsListItem[] news, boolean allowMoreButton) {
        // Responses can arrive before onCreateView has made the list. In that case nothing is
        // drawn, and onResume draws the stored data later.
        if (mRecyclerView != null) {
            mNewsRecyclerViewAdapter = new NewsRecyclerViewAdapter(news, mAds == null ? null : mAds.content.list_items, allowMoreButton);
            mRecyclerView.setAdapter(mNewsRecyclerViewAdapter);
            // Example: with 50 items shown, the previous call stored 62. After a "more" request
            // loads further items, the list opens at the row where the button was.
            mRecyclerView.getLayoutManager().scrollToPosition(sLastItemPosition);

            // Ends the pull's spinner, which a refresh leaves running until its data are shown.
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // Remember the last row so that the list scrolls there after loading more news
            sLastItemPosition = mNewsRecyclerViewAdapter.getItemCount() - 1;

        }
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // A new search starts at the top.
        sLastItemPosition = 0;

        // Submitting an empty query reloads the full news instead of searching.
        if (query.isEmpty()) {
            EventBus.getDefault().post(new NewsApi.Event.GetNews(NewsApi.FETCH_AMOUNT));
        } else {
            // The dialog is dismissed by the query success or failure handler.
            mProgressDialog = new MaterialDialog.Builder(getActivity())
                    .title("Suche Meldungen")
                    .content("Suche nach Meldungen mit dem Schlagwort: " + query)
                    .progress(true, 0)
                    .show();
            EventBus.getDefault().post(new NewsApi.Event.GetNewsQuery(query));
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only while the search field is open: clearing its text brings back the full news without
        // a submit.
        if (!mSearchView.isIconified()) {
            if (newText.isEmpty()) {
                sLastItemPosition = 0;
                EventBus.getDefault().post(new NewsApi.Event.GetNews(NewsApi.FETCH_AMOUNT));
            }
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search item expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Closing the search reloads the full news, except during a pull to refresh, which posts
        // its own request.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            sLastItemPosition = 0;
            EventBus.getDefault().post(new NewsApi.Event.GetNews(NewsApi.FETCH_AMOUNT));
        }
        return true;
    }

    @Override
    public boolean hasData() {
        // True once a full news response has arrived, even if it has not been drawn yet.
        return mNews != null;
    }


}
