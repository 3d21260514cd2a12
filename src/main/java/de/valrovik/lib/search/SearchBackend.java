package de.valrovik.lib.search;

import de.valrovik.domain.entity.pos.Coord;

/**
 * Common interface for search implementations.
 */
public interface SearchBackend {

  /**
   * Searches objects of the given category near the given position.
   */
  public SearchResult[] findCategory(Coord center, int category, int range, ICancelTester cancelTester);

  /**
   * Searches objects near the given position whose names match.
   */
  public SearchResult[] findName(Coord center, INameSearch nameSearch, int range, ICancelTester cancelTester);

  public SearchResult[] findCity(Coord center, INameSearch nameSearch, ICancelTester cancelTester);

  public SearchResult[] findNearBy(Coord center, int range, ICancelTester cancelTester);

  public SearchResult[] findByProperty(Coord center, String property);
}
