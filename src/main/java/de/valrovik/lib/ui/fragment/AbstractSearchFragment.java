/*
 * Shared base for search screens: it inflates one search layout, connects the text input and
 * submit button through a SearchInputHandler, and passes results from the app-wide SearchManager
 * to a child SearchResultFragment. A submit calls the subclass's startSearch; if a search starts,
 * the progress bar is shown, and otherwise onSearchFinished runs at once. The fragment listens to
 * the SearchManager only between onResume and onPause, so onStart sorts and shows whatever results
 * the manager already holds. Subclasses supply starting, sorting, and saving and restoring their
 * own preferences.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.nav.IdRes;
import app.nav.res.LayoutRes;
import app.nav.StringResources;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.SearchInputHandler;
import de.valrovik.lib.app.AppComponents;
import de.valrovik.lib.search.SearchManager;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.BaseActivity;

/**
 * Gemeinsames Fragment für verschiedene Suchen.<br/>
 * Layout: <code>fragment_find.xml</code>
 */
public abstract class AbstractSearchFragment extends Fragment implements SearchInputHandler.SearchListener,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, SearchManager.SearchListener {

    /**
     * Static, so it outlives each fragment instance; onViewCreated compares it with the current
     * class to decide whether the shared results belong to another kind of search.
     */
    private static String lastViewedClassName;
    protected AppComponents container;
    private SearchInputHandler searchBox;
    private EditText searchInput;
    private SearchResultFragment resultFragment;
    private ProgressBar progressBar;
    private SearchManager searchService;
    /**
     * Taken once in onViewCreated from the GPS fix; subclasses may override getCurrentPosition to
     * use another source.
     */
    private DirectedCoord currentPosition;

    public AbstractSearchFragment() {
        // Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. onScreenRotation)
    }

    /**
     * Called on submit. When startSearch returns false, onSearchFinished still runs, so the toast
     * and list reflect what the manager already holds, e.g. the "none" toast when there are no
     * results.
     */
    private void updateProgressVisibility() {
        if (startSearch()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            onSearchFinished(); // Update even without changed search request
        }
    }

    /**
     * Startet die Suche, falls möglich.
     *
     * @return true, wenn eine Suche läuft.
     */
    abstract protected boolean startSearch();

    /**
     * Subclasses sort the array in place; onStart and onSearchFinished call it just before
     * updateResultList.
     */
    abstract protected void sortResults(SearchResult[] results);

    /**
     * Anzeigen der Ergebnisliste.
     */
    @SuppressWarnings("WeakerAccess")
    protected void updateResultList(SearchResult[] results) {
        ((SearchResultFragment) getChildFragmentManager().findFragmentById(IdRes.resultListFragment))
                .showResults(getCurrentPosition());
    }

    @SuppressWarnings("WeakerAccess")
    protected String getSearchText() {
        return searchBox.getTrimmedText();
    }

    protected DirectedCoord getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Blendet ein eingebundenes Layout aus.<br/>
     * <code>View.GONE</code> stellt sicher, dass es im UI-Baum keine Lücke gibt.
     *
     * @param viewId ID des Layouts
     */
    protected void hideView(int viewId) {
        // Searches the whole activity hierarchy, not only this fragment's root, and does nothing
        // when the id is absent.
        View layout = getActivity().findViewById(viewId);
        if (layout != null) layout.setVisibility(View.GONE);
    }

    protected void removeView(int viewId) {
        // Unlike hideView, this detaches the view from its parent; nothing happens if the view is
        // missing or its parent is not a ViewGroup.
        View layout = getActivity().findViewById(viewId);
        if (layout != null && layout.getParent() instanceof ViewGroup)
            ((ViewGroup) layout.getParent()).removeView(layout);
    }

    protected void setSearchText(String text) {
        searchBox.setText(text);
    }

    /**
     * Setzt das Layout der Ergebniseinträge.
     */
    protected void setResultItemLayout(int resId) {
        // Both result setters do nothing until onViewCreated has located the child result
        // fragment.
        if (resultFragment != null) resultFragment.setItemLayoutId(resId);
    }

    /**
     * Setzt die Titelressource der Ergebniseinträge.
     */
    protected void setResultTitle(int resId) {
        if (resultFragment != null) resultFragment.setTitleResId(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_find, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The activity must be a BaseActivity; its component supplies one SearchManager shared by
        // all search fragments, so results outlive a single fragment instance.
        container = ((BaseActivity) getActivity()).getAppComponent();
        searchService = container.getSearchManager();

        // Clear the results when a different search fragment is shown.
        String className = getClass().getName();
        // Switching to a different search subclass discards the previous results; returning to the
        // same subclass, e.g. after rotation, keeps them.
        if (lastViewedClassName != className) {
            searchService.clearResults();
            lastViewedClassName = className;
        }

        currentPosition = container.getPositionManager().getGpsFix();
        // The progress bar starts hidden; onResume shows it again if a search is still running.
        progressBar = rootView.findViewById(IdRes.progress);
        progressBar.setVisibility(View.GONE);
        View submitButton = rootView.findViewById(IdRes.search);
        searchInput = rootView.findViewById(IdRes.searchString);
        // The handler reports submits back to onSubmit.
        searchBox = new SearchInputHandler(this, submitButton, searchInput);
        // The result list is a child fragment declared in the inflated layout and reads its
        // results from the same SearchManager.
        resultFragment = (SearchResultFragment) getChildFragmentManager().findFragmentById(IdRes.resultListFragment);
        resultFragment.setSearchModel(searchService);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Settings are restored here, after onViewCreated, so subclasses can apply them to views
        // found there.
        restoreSettings(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        // Shows results left from an earlier search without starting a new one.
        SearchResult[] results = searchService.getResults();
        if (results != null) {
            sortResults(results);
            updateResultList(results);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so callbacks reach this fragment only while it is
        // resumed.
        searchService.addListener(this);
        // Progress-Anzeige
        if (searchService.isSearching()) progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        searchService.removeListener(this);
        progressBar.setVisibility(View.GONE);
        // saveSettings decides whether anything is written; the editor is applied only when it
        // returns true.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        if (saveSettings(editor)) editor.apply();
        // A running search is cancelled only when the activity is finishing; a pause such as a
        // rotation lets it continue.
        if (getActivity().isFinishing()) searchService.cancelSearch();
    }

    @Override
    public void onStop() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard opened for the search input before the fragment stops.
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override // SearchInputHandler.SearchListener
    public void onSubmit(SearchInputHandler emitter) {
        updateProgressVisibility();
    }

    @Override // SearchManager.SearchListener: search results
    public void onSearchFinished() {
        progressBar.setVisibility(View.GONE);
        SearchResult[] results = searchService.getResults();
        // The toast reports none, one, or many; e.g. 7 results formats findResultMany with 7. Only
        // a non-empty array is sorted and shown.
        if (results == null || results.length == 0) {
            Toast.makeText(getActivity(), StringResources.findResultNone, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast toast;
            if (results.length == 1) {
                toast = Toast.makeText(getActivity(), StringResources.findResultOne, Toast.LENGTH_SHORT);
            }
            else {
                toast = Toast.makeText(getActivity(), getString(StringResources.findResultMany, results.length),
                        Toast.LENGTH_SHORT);
            }
            toast.show();
            sortResults(results);
            updateResultList(results);
        }
    }

    /**
     * Called in onStart with the activity's default shared preferences.
     */
    protected abstract void restoreSettings(SharedPreferences prefs);

    /**
     * Called in onPause; return true to have the editor applied, or false to skip writing.
     */
    protected abstract boolean saveSettings(SharedPreferences.Editor editor);

    /**
     * Empty defaults, so subclasses can pass unhandled adapters on to super.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
