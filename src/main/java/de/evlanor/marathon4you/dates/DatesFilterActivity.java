/*
 * Lets the user pick which filters apply to the date list. onCreate loads the stored selection
 * into the Filter objects' active flags and builds one row per filter, with a header in front of
 * each group. Tapping a row flips its flag and its check mark. Only the apply menu item saves the
 * flags, by name, through DatesFilter and closes with RESULT_OK; leaving the screen any other way
 * writes nothing.
 */
package de.evlanor.marathon4you.dates;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlanor.marathon4you.R;

import java.util.ArrayList;

public class DatesFilterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each row carries one of these same Filter objects as its tag, so a tap changes the flag that
     * apply reads.
     */
    private Filter[] mFilters;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.filter_apply:
                // filter.name becomes the preference key, so it must match the names in
                // R.array.filter or the selection is never read back.
                final ArrayList<String> filterNames = new ArrayList<>();
                for (Filter filter : mFilters) {
                    if (filter.active) {
                        filterNames.add(filter.name);
                    }
                }
                DatesFilter.storeDatesFilter(filterNames);
                // send result
                setResult(RESULT_OK);
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_dates_filter);

        // Every flag is cleared before the stored indexes are applied, so only the stored
        // selection shows as checked.
        mFilters = Filter.values();
        for (Filter f : mFilters) {
            f.active = false;
        }
        // The stored indexes are positions in R.array.filter, so Filter's order must follow that
        // array; stored index 3 marks mFilters[3].
        for (int index : DatesFilter.activeFilterItems()) {
            mFilters[index].active = true;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.dates_blue));
        setTitle(getString(R.string.activity_title_filter));

        LinearLayout filtersHolder = this.findViewById(R.id.filters_holder);
        // A header goes in before the first filter of each group. Bergmarathon, UltraMarathon and
        // Laufen must therefore open the Kategorien, Distanzen and Disziplin groups in Filter's
        // order.
        for (Filter f : mFilters) {
            if (f == Filter.Bergmarathon) {
                View headerView = getLayoutInflater().inflate(R.layout.list_item_filter_header, null);
                ((TextView) headerView.findViewById(R.id.list_item_filter_header_text)).setText("Kategorien");
                filtersHolder.addView(headerView);
            } else if (f == Filter.UltraMarathon) {
                View headerView = getLayoutInflater().inflate(R.layout.list_item_filter_header, null);
                ((TextView) headerView.findViewById(R.id.list_item_filter_header_text)).setText("Distanzen");
                filtersHolder.addView(headerView);
            } else if (f == Filter.Laufen) {
                View headerView = getLayoutInflater().inflate(R.layout.list_item_filter_header, null);
                ((TextView) headerView.findViewById(R.id.list_item_filter_header_text)).setText("Disziplin");
                filtersHolder.addView(headerView);
            }

            View filterView = getLayoutInflater().inflate(R.layout.list_item_filter, null);
            // The tag is how onClick gets from a row back to its Filter.
            filterView.setTag(f);
            filterView.setOnClickListener(this);
            ((TextView) filterView.findViewById(R.id.list_item_filter_text)).setText(f.name);
            ((ImageView) filterView.findViewById(R.id.list_item_filter_img)).setImageResource(f.iconResource);

            // The check mark shows the flag loaded from preferences.
            if (f.active) {
                filterView.findViewById(R.id.list_item_filter_check_img).setVisibility(View.VISIBLE);
            } else {
                filterView.findViewById(R.id.list_item_filter_check_img).setVisibility(View.INVISIBLE);
            }

            filtersHolder.addView(filterView);
        }
    }

    @Override
    public void onClick(View view) {

        // Only filter rows register this listener, so the tag is always a Filter.
        Filter f = (Filter) view.getTag();

        View checkView = view.findViewById(R.id.list_item_filter_check_img);

        if (f.active) {
            checkView.setVisibility(View.INVISIBLE);
        } else {
            checkView.setVisibility(View.VISIBLE);
        }

        // Only the in-memory flag changes here; nothing is stored until apply is chosen.
        f.active = !f.active;
    }
}
