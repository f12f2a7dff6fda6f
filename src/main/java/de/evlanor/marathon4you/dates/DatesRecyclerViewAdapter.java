/*
 * Turns a date array and an optional ad list into RecyclerView rows of three kinds: date rows, ad
 * rows and a trailing "more" button. getItemCount, getItemViewType and onBindViewHolder must agree
 * on one layout. Ad rows sit at positions 9, 18, 27 and so on, and a date's index is its position
 * minus the ad rows before it. Clicks leave the adapter only as EventBus posts: a date's id, an
 * ad's URL, or a request for a longer date list.
 */
package de.evlanor.marathon4you.dates;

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
 * Rows follow the date list sorted by date_from. Every ninth row after the first is an ad, and the
 * last row may be a "more" button. Both are rows of their own between and after the dates, and
 * there are no ad rows without ads.
 */
public class DatesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder reads back.
     */
    private static final int ADS = 0;
    private static final int DATES = 1;
    private static final int MORE = 2;

    /**
     * A sorted view of the caller's array. mDisplayedValues points to the same list, and the rows
     * are built from it.
     */
    private List<GetDatesResponseWrapper.DateListItem> mValues;
    private List<GetDatesResponseWrapper.DateListItem> mDisplayedValues;
    private List<GetAdsResponseWrapper.AdWrapper> mAds;
    private boolean mAllowMoreButton;

    public DatesRecyclerViewAdapter(GetDatesResponseWrapper.DateListItem[] items, GetAdsResponseWrapper.ListItems ads, boolean allowMoreButton) {
        mValues = Arrays.asList(items);
        // Arrays.asList writes through to the array, so this sort also reorders the array passed
        // in, such as the fragment's cached list_items.
        Collections.sort(mValues);
        mDisplayedValues = mValues;
        // No ads (null before they arrive, or an empty list) give no ad rows.
        mAds = ads == null ? Collections.<GetAdsResponseWrapper.AdWrapper>emptyList() : Arrays.asList(ads.list);
        mAllowMoreButton = allowMoreButton;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // When the button is not allowed, getItemViewType never returns MORE, so that type falls
        // through to a date row.
        if (mAllowMoreButton && viewType == MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_items_list_item, parent, false);
            viewHolder = new MoreViewHolder(view);
        } else if (viewType == ADS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_list_item, parent, false);
            viewHolder = new AdsViewHolder(view);
        }  else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_list_item, parent, false);
            viewHolder = new DateViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Checked first, so the last row is the button even when its position is a multiple of 9,
        // as in getItemViewType.
        if (mAllowMoreButton && position == getItemCount() - 1) {
            final MoreViewHolder moreViewHolder = (MoreViewHolder) holder;
            moreViewHolder.vButton.setText(R.string.btn_title_more_dates);
            moreViewHolder.vButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreViewHolder.vButton.setVisibility(View.GONE);
                    // Asks for the current count plus FETCH_ROWS_COUNT rows. The fragment then
                    // builds a new adapter from the longer result, which also removes this
                    // spinner.
                    EventBus.getDefault().post(new DatesApi.Event.GetDates(mValues.size() + DatesApi.FETCH_ROWS_COUNT));
                    moreViewHolder.vProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } else if (!mAds.isEmpty() && position != 0 && position % 9 == 0) {
            final AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
            // A random ad is picked on every bind, so a row scrolled back into view can show a
            // different ad. mItem keeps the ad shown so that a click opens its URL. mAds is not
            // empty here, so nextInt gets a positive bound.
            final int randomIndex = new Random().nextInt(mAds.size());
            adsViewHolder.mItem = mAds.get(randomIndex);
            Picasso.with(App.getAppContext()).load(mAds.get(randomIndex).image.url).into(adsViewHolder.vImageView);
            adsViewHolder.vImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new AdsEvent.ShowAd(adsViewHolder.mItem.url));
                }
            });
        } else {
            // Each ad row above moves the dates down by one.
            position -= mAds.isEmpty() ? 0 : position / 9;
            // Example: with ads, position 19 maps to date 19 - 2 = 17, since ad rows 9 and 18 come
            // before it.
            final DateViewHolder dateViewHolder = (DateViewHolder) holder;
            dateViewHolder.mItem = mDisplayedValues.get(position);
            dateViewHolder.vDateTextView.setText(mDisplayedValues.get(position).date_from);
            dateViewHolder.vTitleTextView.setText(mDisplayedValues.get(position).marathon_name);
            // Sponsored dates (sponsor not 0) show the tip label. INVISIBLE keeps the label's
            // space in the layout.
            if (mDisplayedValues.get(position).sponsor == 0) {
                dateViewHolder.vTippTextView.setVisibility(View.INVISIBLE);
            } else {
                dateViewHolder.vTippTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Example: 18 dates with ads give (18 - 2) / 8 = 2 ad rows, at 9 and 18. With the button that
     * makes 21 rows, and row 20 is the button.
     */
    @Override
    public int getItemCount() {
        // An ad row after the first nine dates and after each eight more, then the button.
        return mDisplayedValues.size() + (mAds.isEmpty() ? 0 : Math.max(0, mDisplayedValues.size() - 2) / 8)
                + (mAllowMoreButton ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // last row is the "more" button if allowed, every ninth row (except the first) is an ad
        if (mAllowMoreButton && position == getItemCount() - 1) {
            return MORE;
        } else if (mAds.isEmpty() || position == 0 || position % 9 != 0) {
            return DATES;
        } else {
            return ADS;
        }
    }

    public class AdsViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public GetAdsResponseWrapper.AdWrapper mItem;
        private final ImageView vImageView;

        public AdsViewHolder(View view) {
            super(view);
            mView = view;
            vImageView = view.findViewById(R.id.ads_list_item_img);
        }
    }

    public class MoreViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        private final Button vButton;
        private final ProgressBar vProgressBar;

        public MoreViewHolder(View view) {
            super(view);
            mView = view;
            vButton = view.findViewById(R.id.more_items_list_item_btn);
            vProgressBar = view.findViewById(R.id.more_items_list_progress);
        }
    }

    public class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public final View mView;
        public final TextView vDateTextView;
        public final TextView vTitleTextView;
        public final TextView vTippTextView;
        public GetDatesResponseWrapper.DateListItem mItem;

        public DateViewHolder(View view) {
            super(view);
            mView = view;
            vDateTextView = view.findViewById(R.id.date_list_item_date_tv);
            vTitleTextView = view.findViewById(R.id.date_list_item_title_tv);
            vTippTextView = view.findViewById(R.id.date_list_item_tipp_tv);
            mView.setOnClickListener(this);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + vTitleTextView.getText() + "'";
        }

        @Override
        public void onClick(View v) {
            // Posts the bound date's id. The list fragment answers by collapsing its search view.
            EventBus.getDefault().post(new Event.DatesItemSelected(mItem.id));
        }
    }

    /**
     * Event types this adapter posts for subscribers.
     */
    public static final class Event {

        public static final class DatesItemSelected {
            public final String itemId;

            public DatesItemSelected(String itemId) {
                this.itemId = itemId;
            }
        }
    }
}
