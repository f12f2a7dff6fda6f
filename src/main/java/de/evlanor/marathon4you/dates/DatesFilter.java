/*
 * Stores the date-list filter selection as one boolean preference per name in R.array.filter. It
 * turns that selection into list positions for the filter screen and into URL parameters for the
 * filtered search. Position in that string array ties everything together: entry i is stored under
 * its name, is reported as index i, and pairs with the i-th entry of UrlParameters.
 */
package de.evlanor.marathon4you.dates;

import android.content.SharedPreferences;

import de.evlanor.marathon4you.R;
import de.evlanor.marathon4you.base.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatesFilter {

    /**
     * urlParameters reads this array by position in R.array.filter, so that resource must list its
     * names in this same order and have no more than these 15 entries.
     */
    private static final String[] UrlParameters = {
            "&optBergmarathon=",
            "&optCitymarathon=",
            "&optLandschaftslauf=",
            "&optStundenlauf=",
            "&optUltramarathon=",
            "&optMarathon=",
            "&optHalbmarathon=",
            "&opt10Km=",
            "&optAbweichendeDistanz=",
            "&optStaffellauf=",
            "&optLaufen=",
            "&optWalken=",
            "&optNordicwalken=",
            "&optHandbikerolli=",
            "&optSkaten="
    };


    public static void storeDatesFilter(ArrayList<String> activeFilterNames) {
        String[] filterNames = App.getAppContext().getResources().getStringArray(R.array.filter);
        SharedPreferences preferences = App.getAppPreferences();

        // Every known name is cleared before the active ones are set, so names absent from the
        // list end up false. For example, storing [A] after [B] leaves only A true.
        for (String filterName : filterNames) {
            preferences.edit().putBoolean(filterName, false).apply();
        }

        // A name missing from R.array.filter is still written, but none of the readers below ever
        // looks it up.
        for (String filterName : activeFilterNames) {
            preferences.edit().putBoolean(filterName, true).apply();
        }
    }

    /**
     * Positions are returned, not names. If the second and fifth names are stored true, the result
     * is {1, 4}; if nothing is stored, it is an empty array.
     */
    public static Integer[] activeFilterItems() {
        ArrayList<Integer> activeFilterItems = new ArrayList<>();
        String[] filterNames = App.getAppContext().getResources().getStringArray(R.array.filter);
        SharedPreferences appPreferences = App.getAppPreferences();
        for (int index = 0; index < filterNames.length; index++) {
            String filterName = filterNames[index];
            if (appPreferences.getBoolean(filterName, false)) {
                activeFilterItems.add(index);
            }
        }
        return convertIntegers(activeFilterItems);
    }

    /**
     * The list is copied into a boxed array, keeping list order.
     */
    private static Integer[] convertIntegers(List<Integer> integers) {
        Integer[] ret = new Integer[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    public static ArrayList<String> urlParameters() {
        ArrayList<String> urlParameters = new ArrayList<>();
        String[] filterNames = App.getAppContext().getResources().getStringArray(R.array.filter);
        SharedPreferences appPreferences = App.getAppPreferences();
        for (int index = 0; index < filterNames.length; index++) {
            String filterName = filterNames[index];

            // Every filter gets a parameter, whether active or not, e.g. &optMarathon=false.
            urlParameters.add(UrlParameters[index] + appPreferences.getBoolean(filterName, false));
        }

        return urlParameters;
    }

    /**
     * Performs the same clearing as storeDatesFilter but sets no name to true.
     */
    public static void resetFilter() {
        String[] filterNames = App.getAppContext().getResources().getStringArray(R.array.filter);
        SharedPreferences preferences = App.getAppPreferences();

        for (String filterName : filterNames) {
            preferences.edit().putBoolean(filterName, false).apply();
        }
    }
}
