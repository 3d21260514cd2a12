package de.valrovik.lib.search;

import de.valrovik.domain.entity.pos.Coord;

/**
 * Common interface for search implementations.
 */
public interface SearchBackend {

  /**
   * Searches objects of the given category near the given position.
   */
  public SearchResult[] findCategory(Coord center, int category, int ranked, ICancelTester test);

  /**
   * Searches objects near the given position whose names match.
   */
  public SearchResult[] findName(Coord center, INameSearch nearBy, int ranked, ICancelTester test);

  public SearchResult[] findCity(Coord aCenter, INameSearch aNearBy, ICancelTester test);

  public SearchResult[] findNearBy(Coord center, int ranked, ICancelTester test);

  public SearchResult[] findByProperty(Coord center, String property);
}
