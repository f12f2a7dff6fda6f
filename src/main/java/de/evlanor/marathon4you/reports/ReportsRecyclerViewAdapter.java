/*
 * Lays out a RecyclerView list that mixes report rows, ad rows and an optional trailing "more" row
 * over one sorted report list. getItemViewType and getItemCount decide which kind each adapter
 * position is, onCreateViewHolder inflates the matching layout, and onBindViewHolder maps
 * positions past ad rows back to report indices. Clicks are not handled here: report rows, ad
 * images and the "more" button each post an event to the default EventBus, and the button asks for
 * more reports than are currently held.
 */
package de.evlanor.marathon4you.reports;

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
 * Shows reports with an ad at every fifth position and, when allowed, a "more" button as the last
 * row. The ads and the button are rows of their own between and after the reports, and there are no
 * ad rows without ads.
 */
public class ReportsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * View type codes; getItemViewType returns MORE only for the last position and only when the
	 * button is allowed.
	 */
	private static final int ADS = 0;
	private static final int REPORTS = 1;
	private static final int MORE = 2;

	private List<GetReportsResponseWrapper.ReportListItem> mValues;
	/**
	 * Same list object as mValues; getItemCount and onBindViewHolder index this one.
	 */
	private List<GetReportsResponseWrapper.ReportListItem> mDisplayedValues;
	private List<GetAdsResponseWrapper.AdWrapper> mAds;
	private boolean mAllowMoreButton;

	public ReportsRecyclerViewAdapter(GetReportsResponseWrapper.ReportListItem[] items,
	                                  GetAdsResponseWrapper.ListItems ads,
	                                  boolean allowMoreButton)
	{
		// Arrays.asList is backed by the given array, so the sort below also reorders the caller's
		// array; the order is the items' natural ordering.
		mValues = Arrays.asList(items);
		Collections.sort(mValues);
		mDisplayedValues = mValues;
		// No ads (null before they arrive, or an empty list) give no ad rows.
		mAds = (ads == null) ? Collections.<GetAdsResponseWrapper.AdWrapper>emptyList() : Arrays.asList(ads.list);
		mAllowMoreButton = allowMoreButton;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder;

		// A MORE type gets the button layout only when allowed; every type other than ADS falls
		// through to the report layout.
		if (mAllowMoreButton && (viewType == MORE))
		{
			View view = LayoutInflater.from(parent.getContext())
			                          .inflate(R.layout.more_items_list_item, parent, false);
			holder = new MoreViewHolder(view);
		}
		else if (viewType == ADS)
		{
			View view = LayoutInflater.from(parent.getContext())
			                          .inflate(R.layout.ads_list_item, parent, false);
			holder = new AdsViewHolder(view);
		}
		else
		{
			View view = LayoutInflater.from(parent.getContext())
			                          .inflate(R.layout.report_list_item, parent, false);
			holder = new ReportsViewHolder(view);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		/**
		 * the list consists of report items (ReportsViewHolder), an ad on every fifth position
		 * (AdsViewHolder) and, if allowed, the "more" button (MoreViewHolder) as the last item.
		 */
		if (mAllowMoreButton && (position == (getItemCount() - 1)))
		{
			// The cast holds because getItemViewType gives MORE for this same position under the
			// same condition.
			final MoreViewHolder moreViewHolder = (MoreViewHolder) holder;
			moreViewHolder.vButton.setText(R.string.btn_title_more_reports);
			moreViewHolder.vButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					moreViewHolder.vButton.setVisibility(View.GONE);
					// Asks for the current count plus FETCH_ROWS_COUNT; with 20 reports held it
					// requests 20 plus that batch size. The button was hidden first, so this row
					// cannot post the request twice.
					EventBus.getDefault()
					        .post(new ReportsApi.Event.GetReports(mValues.size() + ReportsApi.FETCH_ROWS_COUNT));
					moreViewHolder.vProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
		else if (!mAds.isEmpty() && position != 0 && position % 5 == 0)
		{
			final AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
			// A new random ad is picked on every bind, so a row scrolled away and back may show
			// another ad; mItem keeps the one shown so its click opens that ad's url.
			int random = new Random().nextInt(mAds.size());
			adsViewHolder.mItem = mAds.get(random);
			Picasso.with(App.getAppContext())
			       .load(mAds.get(random).image.url)
			       .into(adsViewHolder.vImageView);
			adsViewHolder.vImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					EventBus.getDefault().post(new AdsEvent.ShowAd(adsViewHolder.mItem.url));
				}
			});
		}
		else
		{
			// Each ad row above moves the reports down by one.
			position -= mAds.isEmpty() ? 0 : position / 5;
			// Example: position 7 follows one ad row and shows report 6; position 11 follows two
			// and shows report 9.
			final ReportsViewHolder reportsViewHolder = (ReportsViewHolder)holder;
			reportsViewHolder.mItem = mDisplayedValues.get(position);
			reportsViewHolder.vDateEventNameTextView.setText(mDisplayedValues.get(position).date + " - " + mDisplayedValues.get(position).marathon_name);
			reportsViewHolder.vTitleTextView.setText(mDisplayedValues.get(position).title);
			// Hiding the view when there is no image keeps a recycled row from showing the picture
			// of the report it held before.
			if (mDisplayedValues.get(position).image != null && !mDisplayedValues.get(position).image.isEmpty())
			{
				reportsViewHolder.vImageView.setVisibility(View.VISIBLE);
				Picasso.with(App.getAppContext()).load(mDisplayedValues.get(position).image).into(reportsViewHolder.vImageView);
			}
			else
			{
				reportsViewHolder.vImageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * For 6 reports with ads: 6 + (6 - 2) / 4 = 7 rows, the ad at position 5 with one report after
	 * it; an ad row is counted only once a report follows it.
	 */
	@Override
	public int getItemCount()
	{
		// An ad row after the first five reports and after each four more, then the button.
		return mDisplayedValues.size() + (mAds.isEmpty() ? 0 : Math.max(0, mDisplayedValues.size() - 2) / 4)
		       + (mAllowMoreButton ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position)
	{
		// Must match the branch order in onBindViewHolder; the button test comes first, so a last
		// position divisible by 5 is the button, not an ad.
		return (mAllowMoreButton && (position == (getItemCount() - 1)))
		       ? MORE :
		       (!mAds.isEmpty() && position != 0 && position % 5 == 0) ? ADS : REPORTS;
	}

	/**
	 * The whole row is clickable and posts ReportsItemSelected with the id of the report last
	 * bound to it.
	 */
	public class ReportsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public final View mView;
		private final ImageView vImageView;
		public final TextView vDateEventNameTextView;
		public final TextView vTitleTextView;
		public GetReportsResponseWrapper.ReportListItem mItem;

		public ReportsViewHolder(View view)
		{
			super(view);
			mView = view;
			vDateEventNameTextView = view.findViewById(R.id.report_list_item_date_event_name_tv);
			vTitleTextView = view.findViewById(R.id.report_list_item_title_tv);
			vImageView = view.findViewById(R.id.report_list_item_img);

			mView.setOnClickListener(this);
		}

		@Override
		public String toString()
		{
			return super.toString() + " '" + vTitleTextView.getText() + "'";
		}

		@Override
		public void onClick(View v)
		{
			EventBus.getDefault().post(new Event.ReportsItemSelected(mItem.id));
		}
	}

	public class MoreViewHolder extends RecyclerView.ViewHolder
	{
		public final View mView;
		private final Button vButton;
		private final ProgressBar vProgressBar;

		public MoreViewHolder(View view)
		{
			super(view);
			mView = view;
			vButton = view.findViewById(R.id.more_items_list_item_btn);
			vProgressBar = view.findViewById(R.id.more_items_list_progress);
		}
	}

	public class AdsViewHolder extends RecyclerView.ViewHolder
	{
		public final View mView;
		private final ImageView vImageView;
		public GetAdsResponseWrapper.AdWrapper mItem;

		public AdsViewHolder(View view)
		{
			super(view);
			mView = view;
			vImageView = view.findViewById(R.id.ads_list_item_img);
		}
	}

	/**
	 * Events this adapter posts to EventBus subscribers; ReportsItemSelected carries the chosen
	 * report's id.
	 */
	public static final class Event
	{
		public static final class ReportsItemSelected
		{
			public final String itemId;

			public ReportsItemSelected(String id)
			{
				itemId = id;
			}
		}
	}
}
