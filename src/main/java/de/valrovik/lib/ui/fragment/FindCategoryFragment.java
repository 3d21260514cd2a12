/*
 * Lets the user pick a POI category from a spinner and search for places of that category within a
 * radius of the current position. loadItems builds the category list from the dataset's localized
 * POI types, adds a track entry when the search manager supports track search, and sorts the list
 * by name; CategoryAdapter draws each entry with its icon. onItemSelected and onNothingSelected
 * keep selectedPosition and selectedId in step with the spinner and switch the search button, and
 * startSearch passes selectedId on. The category is saved by name, and restoreSettings reads items
 * and spinner, so onViewCreated must have built both first.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.nav.DrawableRes;
import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;

import de.valrovik.lib.BitmapCache;
import de.valrovik.lib.DatasetUtils;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.ui.BaseActivity;

import java.util.Arrays;

/**
 * fragment for searching POIs of a category.
 */
public class FindCategoryFragment extends RadiusSearchFragment {

    /**
     * adapter class for spinner content. Displays POI category icon and localized name.
     */
    private class CategoryAdapter extends ArrayAdapter<CategoryItem> {

        /**
         * Same array handed to the ArrayAdapter super constructor; bindView indexes it directly by
         * position, so both views of the data stay in step.
         */
        private final CategoryItem[] items;
        private final int iconPadding;

        /**
         * constructor.
         * @param context context
         * @param items array of category items
         */
        public CategoryAdapter(final Context context, final CategoryItem[] items) {
            super(context, android.R.layout.simple_spinner_item, items);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final float density = context.getResources().getDisplayMetrics().density;
            this.items = items;
            // Four density-independent pixels turned into pixels and rounded: at density 2.0 this
            // is 8.0 + 0.5 = 8.5, cast to 8; at 1.5 it is 6.5, giving 6.
            iconPadding = (int) ((4.0f * density) + 0.5);
        }

        /**
         * Rewrites the row the base adapter inflated or recycled and replaces only the left
         * compound drawable, keeping the top, right and bottom ones. The else branch clears the
         * left icon so a recycled row does not keep the icon of an earlier item. Rows that are not
         * TextViews come back unchanged.
         */
        private View bindView(final View row, final int position) {
            if (row instanceof TextView) {
                TextView textView = (TextView) row;
                textView.setText(items[position].getName());
                textView.setGravity(Gravity.CENTER_VERTICAL);
                Bitmap bitmap = items[position].getBitmap();
                if (bitmap != null) {
                    Drawable icon = new BitmapDrawable(getContext().getResources(), bitmap);
                    Drawable[] drawables = textView.getCompoundDrawables();
                    textView.setCompoundDrawablesWithIntrinsicBounds(icon, drawables[1], drawables[2],
                            drawables[3]);
                    textView.setCompoundDrawablePadding(iconPadding);
                } else {
                    Drawable[] drawables = textView.getCompoundDrawables();
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, drawables[1], drawables[2],
                            drawables[3]);
                }
            }
            return row;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            // Drop-down rows and the collapsed spinner view share bindView, so both show the icon.
            return bindView(super.getDropDownView(position, convertView, parent), position);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return bindView(super.getView(position, convertView, parent), position);
        }
    }

    /**
     * spinner item holding a category id, name and icon.
     */
    private class CategoryItem implements Comparable<CategoryItem> {

        private final int id;
        private final String name;
        private final Bitmap bitmap;

        /**
         * constructor.
         * @param id POI category id
         * @param name POI category name
         * @param bitmap POI category icon
         */
        public CategoryItem(final int id, final String name, final Bitmap bitmap) {
            this.id = id;
            this.name = name;
            this.bitmap = bitmap;
        }

        @Override
        public int compareTo(final CategoryItem other) {
            // Orders by name alone with String.compareTo, which is case-sensitive code-point
            // order, so "Zoo" sorts before "bar"; the id plays no part.
            return name.compareTo(other.name);
        }

        /**
         * get POI category icon.
         * @return icon bitmap
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * get POI category id.
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * get POI category name.
         * @return name
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Sorted by name in loadItems; spinner positions index into this array.
     */
    private CategoryItem[] items;
    /**
     * -1 means no category is selected; saveSettings then writes no category.
     */
    private int selectedPosition = -1;
    /**
     * Category id passed to searchCategory; the track entry carries Integer.MAX_VALUE.
     */
    private int selectedId = -1;
    private Spinner spinner;
    private View searchButton;


    private void loadItems() {
        SparseArray<String> poiTypes = DatasetUtils.getPoiTypes(FormatUtils.getLocale(getResources()));
        int count = poiTypes.size();
        boolean hasTrack = container.getSearchManager().supportsTrackSearch();
        // One extra slot when track search is supported: with 3 POI types the array has 4 entries
        // and index 3 first holds the track item.
        items = new CategoryItem[count + (hasTrack ? 1 : 0)];
        BitmapCache bitmapCache = container.getBitmapCache();
        for (int i = 0; i < count; ++i) {
            int id = poiTypes.keyAt(i);
            String name = poiTypes.valueAt(i);
            // Categories without a cached icon get a null bitmap, which bindView shows as a row
            // without an icon.
            Bitmap bitmap = bitmapCache.hasBitmap(id) ? bitmapCache.getBitmap(id) : null;
            items[i] = new CategoryItem(id, name, bitmap);
        }
        if (hasTrack) {
            items[count] = new CategoryItem(Integer.MAX_VALUE, getString(StringResources.searchResultTrack),
                    BitmapFactory.decodeResource(getResources(), DrawableRes.ic_track));
        }
        // Sorting moves the track entry from the last slot to wherever its localized name falls,
        // so positions do not follow dataset order.
        Arrays.sort(items);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    @SuppressWarnings("RedundantMethodOverride")
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (parent.getId() == IdRes.searchList) {
            // Uses the row id as the index; ArrayAdapter returns the position as the item id, so
            // this equals position.
            selectedPosition = (int) id;
            selectedId = items[selectedPosition].getId();
            searchButton.setEnabled(true);
        } else {
            // Events from any other adapter view are left to the superclass.
            super.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        if (parent.getId() == IdRes.searchList) {
            searchButton.setEnabled(false);
            selectedPosition = -1;
            selectedId = -1;
        } else {
            super.onNothingSelected(parent);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // container must be set before loadItems, which reads the search manager and bitmap cache
        // from it.
        container = ((BaseActivity) getActivity()).getAppComponent();
        loadItems();
        hideView(IdRes.searchString);
        setResultItemLayout(LayoutRes.row_search_result);
        setResultTitle(StringResources.title_findCategory);
        spinner = view.findViewById(IdRes.searchList);
        // The adapter wraps the items array just built, so loadItems has to run first.
        spinner.setAdapter(new CategoryAdapter(getActivity(), items));
        spinner.setOnItemSelectedListener(this);
        searchButton = view.findViewById(IdRes.search);
    }

    @Override
    protected boolean startSearch() {
        // Searches around the current position within the chosen radius for selectedId, which is
        // Integer.MAX_VALUE for the track entry.
        return container.getSearchManager().searchCategory(getCurrentPosition(), selectedId, getRadiusMeters());
    }

    @Override
    protected void restoreSettings(final SharedPreferences prefs) {
        super.restoreSettings(prefs);
        String categoryName = prefs.getString(PrefKeys.getFindCategoryKey(), "");
        // Scans from the last item down to index 1 for the stored name; with no match the loop
        // stops at 0, so an unknown or empty stored name selects the first item. With duplicate
        // names the highest index wins.
        int position = items.length - 1;
        while ((position > 0) && !items[position].getName().equals(categoryName)) {
            --position;
        }
        selectedPosition = position;
        // Sets the selection fields directly rather than waiting for onItemSelected, so they agree
        // with the spinner at once.
        selectedId = items[position].getId();
        spinner.setSelection(selectedPosition);
    }

    @Override
    @SuppressWarnings("UnusedReturnValue")
    protected boolean saveSettings(final SharedPreferences.Editor editor) {
        boolean saved = super.saveSettings(editor);
        // Nothing selected: no category key is written and the superclass result is passed
        // through.
        if (selectedPosition < 0) {
            return saved;
        }
        // Stores the localized name, not the id, matching the lookup in restoreSettings; if the
        // locale changes and the name is no longer found, the first item is selected.
        editor.putString(PrefKeys.getFindCategoryKey(), items[selectedPosition].getName());
        return true;
    }
}
