/*
 * Full-screen start screen with buttons that open MainActivity at a given section or open the
 * imprint, plus an ad image. Ads arrive as a sticky AdsApi success event, delivered on the main
 * thread once the activity registers on the default EventBus in onStart and no longer after
 * onStop. The home entries are kept, and a random one is loaded into the image view with Picasso,
 * again on each resume.
 */
package de.evlanor.marathon4you.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.evlanor.marathon4you.MainActivity;
import de.evlanor.marathon4you.R;
import de.evlanor.marathon4you.ads.AdsApi;
import de.evlanor.marathon4you.ads.GetAdsResponseWrapper;
import de.evlanor.marathon4you.imprint.ImprintActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends AppCompatActivity {

    private final static String TAG = HomeActivity.class.getSimpleName();

    /**
     * Null until the first ads event arrives; onResume checks this to decide whether to pick a new
     * image.
     */
    private List<GetAdsResponseWrapper.AdWrapper> mHomeAds;
    private ImageView mAdsImageView;

    /**
     * Sticky, so an ads result posted before this screen registered is still delivered right at
     * registration in onStart, when the view from onCreate is already set.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGetAdsSucceed(AdsApi.Event.GetAdsSucceed getAdsSucceedEvent) {
        Log.d(TAG, "onGetAdsSucceed() called with: getAdsSucceedEvent = [" + getAdsSucceedEvent + "]");

        mHomeAds = Arrays.asList(getAdsSucceedEvent.adsResponse.content.list_items.home);

        loadHomeAdsImage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_home);

        TextView versionTextView = findViewById(R.id.home_tv_version);
        versionTextView.setText("2.0.8");

        mAdsImageView = findViewById(R.id.home_img_ads);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mHomeAds != null) {
            loadHomeAdsImage();
        }
    }

    // Shows a randomly picked home ad
    private void loadHomeAdsImage() {
        if (mAdsImageView != null) {
            if (mHomeAds != null && !mHomeAds.isEmpty()){
                // nextInt(size) yields 0 to size-1, so three ads give index 0, 1 or 2; the empty
                // check above matters because nextInt(0) throws.
                Random rand = new Random();
                GetAdsResponseWrapper.AdWrapper homeAd = mHomeAds.get(rand.nextInt(mHomeAds.size()));
                Picasso.with(this).load(homeAd.image.url).into(mAdsImageView);
            }
        }
    }

    public void onNewsClick(View view) {
        startMainActivity(1);
    }

    /**
     * The index goes in the SECTION_INDEX extra; the click handlers pass 1 for news, 2 for reports
     * and 3 for dates.
     */
    private void startMainActivity(int sectionIndex) {
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("SECTION_INDEX", sectionIndex)
        );
    }

    public void onReportsClick(View view) {
        startMainActivity(2);
    }

    public void onDatesClick(View view) {
        startMainActivity(3);
    }

    public void onImprintClick(View view) {
        startActivity(new Intent(this, ImprintActivity.class));
    }
}
