package de.valrovik.lib.search;

import java.util.Locale;

/**
 * Matches names that contain the typed text, ignoring case.
 */
public class NameSearch implements INameSearch {

  private final String query;

  public NameSearch(String query) {
    this.query = query.toLowerCase(Locale.ROOT);
  }

  @Override
  public boolean matches(String name) {
    return name.toLowerCase(Locale.ROOT).contains(query);
  }
}
