package de.valrovik.lib.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.SearchHit;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.SearchTracks;
import de.valrovik.lib.DatasetUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppHolders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Use this class to start a search. Execute search by invoking searchXYZ methods. As soon search
 * is finished result can be fetched by {@link #getResults()}.
 */
public class SearchManager {

  private final SearchBackend backend = JNIGlue.getInstance();

  boolean tracksEnabled;

  private final SearchTracks trackSearch = JNIGlue.getInstance();

  /** True while search is running. */
  private boolean running = false;
  /** Flag indicates if the last search has been cancelled. */
  private boolean cancelled;
  /** Duration of last search in ms. */
  private long durationMs;
  private final List<SearchListener> listeners = new ArrayList<>();
  private List<SearchHit> trackHits = null;
  private SearchResult[] results = null;
  private SearchTask currentTask = null;
  private int selectedIndex = -1;

  public interface SearchListener {

    public void onSearchFinished();
  }

  public SearchManager() {
    AppHolders.getInjector().injectSearchManager(this);
  }

  /**
   * Runs a search in the background and notifies the listeners.
   */
  @SuppressLint("StaticFieldLeak")
  private class SearchTask extends AsyncTask<Void, Void, SearchResult[]> implements ICancelTester,
      SearchTracks.Callback {

    private final SearchType type;
    private String query;
    private Coord coord;
    private int limit;
    private int category;
    private final long startTime = System.currentTimeMillis();

    public SearchTask(Coord coord, int category, int limit) {
      this(SearchType.SEARCH_CATEGORY);
      this.coord = coord;
      this.category = category;
      this.limit = limit;
    }

    public SearchTask(Coord coord, int limit) {
      this(SearchType.SEARCH_NEARBY);
      this.coord = coord;
      this.limit = limit;
    }

    public SearchTask(Coord coord, String query, int limit) {
      this(SearchType.SEARCH_NAME);
      this.coord = coord;
      this.query = query;
      this.limit = limit;
    }

    public SearchTask(Coord coord, String query, SearchType type) {
      this(type);
      this.coord = coord;
      this.query = query;
    }

    private SearchTask(SearchType type) {
      this.type = type;
    }

    /**
     * Converts search hits to result entry objects.
     */
    private SearchResult[] copyHits(List<SearchHit> trackHits, SearchResult[] target, int offset) {
      int index = 0;
      for (SearchHit hit : trackHits) {
        target[offset + index] = new SearchResult(hit.getCoord(), hit.getEntry().getName(), index,
            SearchResult.CAT_TRACK, 0);
        index++;
      }
      return target;
    }

    /**
     * Appends the track hits to the given results. The results are returned unchanged if there are no track hits.
     */
    private SearchResult[] mergeTrackHits(SearchResult[] searchResult, List<SearchHit> trackHits) {
      if (trackHits != null && !trackHits.isEmpty()) {
        if (searchResult == null) {
          searchResult = new SearchResult[trackHits.size()];
          copyHits(trackHits, searchResult, 0);
        } else {
          SearchResult[] merged = Arrays.copyOf(searchResult, searchResult.length + trackHits.size());
          copyHits(trackHits, merged, searchResult.length);
          searchResult = merged;
        }
      }
      return searchResult;
    }

    @Override
    protected SearchResult[] doInBackground(Void... params) {
      SearchResult[] searchResult;
      switch (type) {
        case SEARCH_CATEGORY:
          if (category != Integer.MAX_VALUE) {
            return backend.findCategory(coord, category, limit, this);
          } else {
            if (supportsTrackSearch()) {
              trackSearch.findTracksNearBy(0, coord, limit, this);
              searchResult = new SearchResult[trackHits.size()];
              copyHits(trackHits, searchResult, 0);
              return searchResult;
            } else {
              return null;
            }
          }
        case SEARCH_CITY:
          return backend.findCity(coord, new NameSearch(query), this);
        case SEARCH_NAME:
          searchResult = backend.findName(coord, new NameSearch(query), limit, this);
          if (supportsTrackSearch()) {
            trackSearch.findMatchingTracksNearBy(0, query, coord, limit, this);
          }
          return mergeTrackHits(searchResult, trackHits);
        case SEARCH_NEARBY:
          searchResult = backend.findNearBy(coord, limit, this);
          if (supportsTrackSearch()) {
            trackSearch.findTracksNearBy(0, coord, limit, this);
          }
          return mergeTrackHits(searchResult, trackHits);
        case SEARCH_BY_PROPERTY:
          return backend.findByProperty(coord, query);
        case SEARCH_TRACK_COURSE:
          trackSearch.findTracksByCourse(0, query, this);
          searchResult = new SearchResult[trackHits.size()];
          copyHits(trackHits, searchResult, 0);
          return searchResult;
      }
      return null;
    }

    @Override
    protected void onCancelled(SearchResult[] result) {
      onCancelled();
    }

    @Override
    protected void onCancelled() {
      currentTask = null;
      running = false;
      cancelled = true;
      results = null;
      trackHits  = null;
      durationMs = System.currentTimeMillis() - startTime;
      for (SearchListener l : listeners) {
        l.onSearchFinished();
      }
    }

    @Override
    protected void onPostExecute(SearchResult[] result) {
      currentTask = null;
      running = false;
      cancelled = false;
      results = result;
      durationMs = System.currentTimeMillis() - startTime;
      for (SearchListener l : listeners) {
        l.onSearchFinished();
      }
    }

    @Override
    protected void onPreExecute() {
      running = true;
    }

    @Override
    public void onSearchResults(int version, List<SearchHit> entries) {
      trackHits = entries;
    }

    /**
     * Demand cancelation if task has already been cancelled.
     */
    @Override
    public boolean shouldStop() {
      return isCancelled();
    }
  }

  /** Defines different search types for the search task implementation. */
  private enum SearchType {
    SEARCH_CITY, SEARCH_TRACK_COURSE, SEARCH_NAME, SEARCH_CATEGORY, SEARCH_NEARBY, SEARCH_BY_PROPERTY
  }

  private boolean startTask(SearchTask task) {
    boolean ok = canSearch();
    if (ok) {
      currentTask = task;
      task.execute();
    }
    return ok;
  }

  /**
   * Clears previous search results.
   */
  public void clearResults() {
    results = null;
    trackHits = null;
    selectedIndex = -1;
  }

  public void setSelectedIndex(int index) {
    selectedIndex = index;
  }

  public void addListener(SearchListener listener) {
    listeners.add(listener);
  }

  /**
   * Cancels a running search.
   */
  public void cancelSearch() {
    if (running && currentTask != null) {
      currentTask.cancel(false);
    }
  }

  public boolean searchByProperty(Coord coord, String propertyName) {
    return startTask(new SearchTask(coord, propertyName, SearchType.SEARCH_BY_PROPERTY));
  }

  /**
   * Starts a category search.
   *
   * @return <code>false</code> if search can't be performed or <code>true</code>.
   */
  public boolean searchCategory(Coord coord, int category, int limit) {
    return startTask(new SearchTask(coord, category, limit));
  }

  /**
   * Starts a search for cities.
   *
   * @return <code>false</code> if search can't be performed or <code>true</code>.
   */
  public boolean searchCity(Coord coord, String query) {
    return startTask(new SearchTask(coord, query, SearchType.SEARCH_CITY));

  }

  /**
   * Starts a name search.
   *
   * @return <code>false</code> if search can't be performed or <code>true</code>.
   */
  public boolean searchName(Coord coord, String query, int limit) {
    return startTask(new SearchTask(coord, query, limit));
  }

  /**
   * Starts a Nearby search.
   *
   * @return <code>false</code> if search can't be performed or <code>true</code>.
   */
  public boolean searchNearby(Coord coord, int limit) {
    return startTask(new SearchTask(coord, limit));
  }

  /**
   * Search tracks by means of their course.
   * @return false if track search is not supported or search can't be performed
   */
  public boolean searchTrackCourse(Coord coord, String course) {
    return supportsTrackSearch() ? startTask(new SearchTask(coord, course, SearchType.SEARCH_TRACK_COURSE)) : false;
  }

  /**
   * Gets last search results. If search is running this method may return a results of a previous search.
   *
   * @return search results. The result might be <code>null</code>. This might be due to an unfinished or empty search.
   */
  public SearchResult[] getResults() {
    return results;
  }

  /**
   * Gets selected search result.
   * @return selected search result, <code>null</code> if there are no results.
   */
  public SearchResult getSelectedResult() {
    return (results != null && selectedIndex >= 0 && selectedIndex < results.length) ? results[selectedIndex] : null;
  }

  /**
   * Gets track that is represented by the current search result.
   * @return return selected track or <code>null</code> if no search result is not a track.
   */
  public TrackEntry getSelectedTrack() {
    SearchResult result = getSelectedResult();
    return (result != null && trackHits != null && result.getCategory() == SearchResult.CAT_TRACK && result.getIndex() < trackHits.size()) ?
        trackHits.get(result.getIndex()).getEntry() : null;  }

  /**
   * @return true if search can be executed.
   */
  public boolean canSearch() {
    return DatasetUtils.hasDataset();
  }

  /**
   * @return <code>true</code> if search is running.
   */
  public boolean isSearching() {
    return running;
  }

  /**
   * Indicates if tracks are enabled.
   * @return <code>true</code> if feature is enabled.
   */
  public boolean isTracksEnabled() {
    return tracksEnabled;
  }

  /**
   * Indicates if current implementation of track search is present.
   * @return <code>true</code> if a track search implementation is found.
   */
  public boolean supportsTrackSearch() {
    return isTracksEnabled() && trackSearch.supportsSearch();
  }

  public void removeListener(SearchListener listener) {
    listeners.remove(listener);
  }
}
