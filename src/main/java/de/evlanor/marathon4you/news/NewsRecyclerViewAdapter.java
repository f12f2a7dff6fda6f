/*
 * Builds list rows from a sorted list of news items and an optional list of ads. The rows are news
 * rows, an ad row at each nonzero position divisible by 5, and, if allowed, a "more" row last.
 * getItemCount, getItemViewType and onBindViewHolder must agree on this layout. The bind step maps
 * a row position back to a news index by subtracting the ad rows above it. Clicks leave through
 * the event bus: a news row posts NewsItemSelected, an ad posts AdsEvent.ShowAd, and the "more"
 * button posts a larger GetNews request.
 */
package de.evlanor.marathon4you.news;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.evlanor.marathon4you.R;
import de.evlanor.marathon4you.ads.AdsEvent;
import de.evlanor.marathon4you.ads.GetAdsResponseWrapper;
import de.evlanor.marathon4you.base.App;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * {@link RecyclerView.Adapter} that displays {@link GetNewsResponseWrapper.NewsListItem}s, a random ad
 * in every fifth row and, if allowed, a "more" button as the last row.
 */
public class NewsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and handled in onCreateViewHolder.
     */
    private final static int ADS = 0;
    private static final int NEWS = 1;
    private static final int MORE = 2;
    private List<GetNewsResponseWrapper.NewsListItem> mValues;
    /**
     * The same list as mValues; counting and binding read this one.
     */
    private List<GetNewsResponseWrapper.NewsListItem> mDisplayedValues;
    private List<GetAdsResponseWrapper.AdWrapper> mAds;
    private boolean mAllowMoreButton;


    /**
     * No ads (null before they arrive, or an empty list) give no ad rows.
     */
    public NewsRecyclerViewAdapter(GetNewsResponseWrapper.NewsListItem[] items, GetAdsResponseWrapper.ListItems ads, boolean allowMoreButton) {
        // Arrays.asList writes through to the passed array, so sorting also reorders the caller's
        // array, in the order NewsListItem's compareTo defines.
        mValues = Arrays.asList(items);
        Collections.sort(mValues);
        mDisplayedValues = mValues;
        // An empty list stands for no ads, so later checks need only isEmpty.
        mAds = ads == null ? Collections.<GetAdsResponseWrapper.AdWrapper>emptyList() : Arrays.asList(ads.list);
        mAllowMoreButton = allowMoreButton;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // MORE only comes from getItemViewType when the button is allowed; every type other than
        // MORE and ADS gets a news row.
        if (mAllowMoreButton && viewType == MORE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.more_items_list_item, parent, false);
            holder = new MoreViewHolder(view);
        } else if (viewType == ADS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ads_list_item, parent, false);
            holder = new AdsViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.news_list_item, parent, false);
            holder = new NewsViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawViewHolder, int position) {
        // Ad and "more" rows are rows of their own between and after the news items. Example: 50
        // items give ads at 5, 10 … 60 (12 rows) and the button at 62. If the last position is a
        // multiple of 5, the button wins because it is checked first.
        if (mAllowMoreButton && position == getItemCount() - 1) {
            final MoreViewHolder viewHolder = (MoreViewHolder) rawViewHolder;
            viewHolder.vButton.setText(R.string.btn_title_more_news);
            viewHolder.vButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is swapped for the progress bar. A new adapter replaces this row
                    // when the answer or an error redraws the list.
                    viewHolder.vButton.setVisibility(View.GONE);
                    // Requests the number of items already held plus FETCH_AMOUNT, rather than a
                    // next page; the answer rebuilds the adapter in the fragment.
                    EventBus.getDefault().post(new NewsApi.Event.GetNews(mValues.size() + NewsApi.FETCH_AMOUNT));
                    viewHolder.vProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } else if (!mAds.isEmpty() && position != 0 && position % 5 == 0) {
            final AdsViewHolder viewHolder = (AdsViewHolder) rawViewHolder;
            // A new random ad is picked on each bind, so a row scrolled back into view can show a
            // different ad. mItem keeps the ad shown, so a click opens that one.
            int randomIndex = new Random().nextInt(mAds.size());
            viewHolder.mItem = mAds.get(randomIndex);
            Picasso.with(App.getAppContext()).load(mAds.get(randomIndex).image.url).into(viewHolder.vImageView);
            viewHolder.vImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new AdsEvent.ShowAd(viewHolder.mItem.url));
                }
            });
        } else {
            // Each ad row above moves the news down by one.
            position -= mAds.isEmpty() ? 0 : position / 5;
            final NewsViewHolder viewHolder = (NewsViewHolder) rawViewHolder;
            viewHolder.mItem = mDisplayedValues.get(position);
            viewHolder.vDateMarathonNameTextView.setText(mDisplayedValues.get(position).date + " - " + mDisplayedValues.get(position).marathon_name);
            viewHolder.vTitleTextView.setText(mDisplayedValues.get(position).title);

            // Hidden for items without an image and shown again otherwise, because a recycled
            // holder may keep the state of an earlier item.
            if (mDisplayedValues.get(position).image == null || mDisplayedValues.get(position).image.isEmpty()) {
                viewHolder.vImageView.setVisibility(View.GONE);
            } else {
                viewHolder.vImageView.setVisibility(View.VISIBLE);
                Picasso.with(App.getAppContext()).load(mDisplayedValues.get(position).image).into(viewHolder.vImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // An ad row after the first five items and after each four more, then the button.
        return mDisplayedValues.size() + (mAds.isEmpty() ? 0 : Math.max(0, mDisplayedValues.size() - 2) / 4)
                + (mAllowMoreButton ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Same tests in the same order as onBindViewHolder, so each row gets the holder type its
        // bind code casts to.
        if (mAllowMoreButton && position == getItemCount() - 1) {
            return MORE;
        } else if (!mAds.isEmpty() && position != 0 && position % 5 == 0) {
            return ADS;
        }
        return NEWS;
    }


    public class AdsViewHolder extends RecyclerView.ViewHolder {
        private final ImageView vImageView;
        public final View mView;
        public GetAdsResponseWrapper.AdWrapper mItem;

        public AdsViewHolder(View view) {
            super(view);
            mView = view;
            vImageView = view.findViewById(R.id.ads_list_item_img);
        }
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View mView;

        public final TextView vDateMarathonNameTextView;
        public final TextView vTitleTextView;
        private final ImageView vImageView;

        /**
         * Set in onBindViewHolder before the row can be clicked; onClick sends its id.
         */
        public GetNewsResponseWrapper.NewsListItem mItem;

        public NewsViewHolder(View view) {
            super(view);
            mView = view;
            vDateMarathonNameTextView = view.findViewById(R.id.news_list_item_date_marathon_name_tv);
            vTitleTextView = view.findViewById(R.id.news_list_item_title_tv);
            vImageView = view.findViewById(R.id.news_list_item_img);
            mView.setOnClickListener(this);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + vTitleTextView.getText() + "'";
        }

        @Override
        public void onClick(View v) {
            // The fragment listens for this event and collapses its search view.
            EventBus.getDefault().post(new Event.NewsItemSelected(mItem.id));
        }
    }

    public class MoreViewHolder extends RecyclerView.ViewHolder {
        private final Button vButton;
        private final ProgressBar vProgressBar;
        public final View mView;

        public MoreViewHolder(View view) {
            super(view);
            mView = view;
            vButton = view.findViewById(R.id.more_items_list_item_btn);
            vProgressBar = view.findViewById(R.id.more_items_list_progress);
        }
    }

    /**
     * Events this adapter posts on the default EventBus.
     */
    public static final class Event {
        public static final class NewsItemSelected {

            public final String itemId;

            public NewsItemSelected(String itemId) {
                this.itemId = itemId;
            }
        }
    }
}
