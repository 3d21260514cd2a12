package de.valrovik.lib.search;

import de.valrovik.domain.entity.pos.Coord;

import java.util.Comparator;

/**
 * Immutable class which is returned by SearchBackend functionality.
 */
public class SearchResult {

  public static final int CAT_COORD = 0;
  public static final int CAT_POI = 1;
  public static final int CAT_CITY = 2;
  public static final int CAT_STREET = 3;
  public static final int CAT_SPECIAL = 4;
  public static final int CAT_WAYPOINT = 5;
  public static final int CAT_TRACK = 6;

  private final Coord position;
  private final String name;
  private final int index;
  private final int category;
  private final int rank;

  public SearchResult(Coord position, String name, int index, int category, int rank) {
    this.position = position;
    this.name = name;
    this.index = index;
    this.category = category;
    this.rank = rank;
  }

  public int getCategory() {
    return category;
  }

  public int getIndex() {
    return index;
  }

  public int getRank() {
    return rank;
  }

  public String getName() {
    return name;
  }

  public Coord getPosition() {
    return position;
  }

  public boolean isRanked() {
    return rank > 0;
  }

  public static class DistanceComparator implements Comparator<SearchResult> {

    private final Coord origin;

    public DistanceComparator(Coord origin) {
      this.origin = origin;
    }

    @Override
    public int compare(SearchResult lhs, SearchResult rhs) {
      double lhsDistance = origin.distanceTo(lhs.getPosition());
      double rhsDistance = origin.distanceTo(rhs.getPosition());
      int result = 0;
      if (lhsDistance < rhsDistance) {
        result = -1;
      } else if (lhsDistance > rhsDistance) {
        result = 1;
      }
      return result;
    }
  }

  public static class NameThenDistanceComparator extends DistanceComparator {

    public NameThenDistanceComparator(Coord origin) {
      super(origin);
    }

    @Override
    public int compare(SearchResult lhs, SearchResult rhs) {
      int result = lhs.getName().compareTo(rhs.getName());
      if (result == 0) {
        result = super.compare(lhs, rhs);
      }
      return result;
    }
  }

  public static class DistanceThenNameComparator extends DistanceComparator {

    public DistanceThenNameComparator(Coord origin) {
      super(origin);
    }

    @Override
    public int compare(SearchResult lhs, SearchResult rhs) {
      int result = super.compare(lhs, rhs);
      if (result == 0) {
        result = lhs.getName().compareTo(rhs.getName());
      }
      return result;
    }
  }

}
