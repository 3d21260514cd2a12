/*
 * Base for searches limited to a radius: it adds a spinner of fixed kilometre choices to the
 * shared search screen and sorts results by distance from the current position. The chosen radius
 * is kept in shared preferences. onStart restores it by selecting the nearest allowed choice, the
 * spinner's selection callback stores it in selectedRadiusKm, and onPause saves it when a choice
 * is set. Subclasses read it through getRadiusMeters when starting their search.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.nav.IdRes;

import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.DistanceFormatter;

import java.util.Arrays;

/**
 * Suche im Umkreis; der Radius wird in km gewählt.
 */
public abstract class RadiusSearchFragment extends AbstractSearchFragment {

    /**
     * Allowed radii in km, in ascending order, which the search loop in restoreSettings depends
     * on.
     */
    private static final Integer[] radiusValues = {1, 2, 3, 5,
            10, 15, 20, 30, 50};
    /**
     * -1 means no spinner item is selected; saveSettings writes nothing in that case.
     */
    private int selectedRadiusKm = -1;
    private Spinner radiusSpinner;

    @Override
    protected void sortResults(SearchResult[] results) {
        Arrays.sort(results, new SearchResult.DistanceComparator(getCurrentPosition()));
    }

    protected int getRadiusMeters() {
        // Converts km to metres, e.g. 15 km gives 15000.
        return selectedRadiusKm * 1000;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The spinner is found in the activity's hierarchy; the fragment itself is the listener,
        // so selections arrive in onItemSelected below.
        radiusSpinner = getActivity().findViewById(IdRes.radiusList);
        radiusSpinner.setAdapter(new RadiusAdapter(getActivity(), radiusValues));
        radiusSpinner.setOnItemSelectedListener(this); // to onItemSelected()
    }

    @Override
    protected void restoreSettings(SharedPreferences prefs) {
        int radiusKm = prefs.getInt(PrefKeys.radiusKey(), -1);
        int primaryRadiusIndex;
        // Picks the first radius not below the saved value, capped at the last entry: a saved 4
        // gives index 3 (5 km), a missing value (-1) gives index 0 (1 km), and 100 stops at index
        // 8 (50 km).
        for (primaryRadiusIndex = 0;
             primaryRadiusIndex < radiusValues.length - 1
                     && radiusValues[primaryRadiusIndex] < radiusKm;
             primaryRadiusIndex++) ;
        radiusSpinner.setSelection(primaryRadiusIndex);
    }

    @Override
    protected boolean saveSettings(SharedPreferences.Editor editor) {
        if (selectedRadiusKm > 0) {
            editor.putInt(PrefKeys.radiusKey(), selectedRadiusKm);
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int parentResId = parent.getId();
        // For an ArrayAdapter the item id equals the position, so id indexes radiusValues
        // directly; other spinners fall through to the empty base handler.
        if (parentResId == IdRes.radiusList)
            selectedRadiusKm = radiusValues[(int) id];
        else
            super.onItemSelected(parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        int parentResId = parent.getId();
        // Clearing the radius spinner resets the choice to -1, so onPause saves nothing.
        if (parentResId == IdRes.radiusList)
            selectedRadiusKm = -1;
        else
            super.onNothingSelected(parent);
    }

    /**
     * Adapter, der die Labels der Radien einheitlich formatiert.
     */
    private class RadiusAdapter extends ArrayAdapter<Integer> {

        /**
         * Kept for formatting labels by position; it is the same array passed to the superclass.
         */
        private final Integer[] values;

        public RadiusAdapter(Context context, Integer[] radiusValues) {
            super(context, android.R.layout.simple_spinner_item, radiusValues);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            values = radiusValues;
        }

        private View setRadiusLabel(View view, int position) {
            // Views that are not TextViews are returned unchanged; the closed spinner and its
            // drop-down list both pass through here, so they show the same formatted label.
            if (view instanceof TextView)
                ((TextView) view).setText(DistanceFormatter.formatKilometers(
                        values[position], view.getContext()));

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return setRadiusLabel(super.getDropDownView(position, convertView, parent), position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return setRadiusLabel(super.getView(position, convertView, parent), position);
        }
    }
}
