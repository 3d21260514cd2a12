package de.valrovik.lib.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls current zoom level. Allows to register listeners which get notified on level changes.
 * Also handles min and max zoom level.
 */
public class ZoomModel {

  private static final int minLevel = MapScale.minIndex();
  private static final int maxLevel = MapScale.maxIndex();

  private final List<ZoomListener> listeners = new ArrayList<>();
  private int level = MapScale.defaultIndex();
  private int zoomBase = 1;

  /**
   * Interface to listen for changes in zoom.
   */
  public interface ZoomListener {
    /**
     * Called if available zoom levels have changed. Eg. if next zoom level
     * is not available anymore.
     *
     * @param canZoomOut true if there are further levels to zoom out
     * @param canZoomIn true if there are further levels to zoom in
     */
    void onZoomCapabilitiesChanged(boolean canZoomOut, boolean canZoomIn);

    /**
     * Called if zoom level has changed.
     */
    void onZoomChanged();
  }

  private boolean applyLevel(int newLevel) {
    newLevel = MapScale.clampIndex(newLevel);
    boolean oldZO = canZoomOut();
    boolean oldZI = canZoomIn();
    boolean levelChanged = newLevel != level;
    level = newLevel;
    boolean capabilitiesChanged = false;
    boolean newZO = canZoomOut();
    boolean newZI = canZoomIn();
    if (oldZO != newZO || oldZI != newZI) {
      capabilitiesChanged = true;
    }
    if (levelChanged || capabilitiesChanged) {
      for (ZoomListener listener : copyOf(listeners)) {
        if (capabilitiesChanged) {
          listener.onZoomCapabilitiesChanged(newZO, newZI);
        }
        if (levelChanged) {
          listener.onZoomChanged();
        }
      }
    }
    return levelChanged;
  }

  /**
   * Creates a thread safe copy of the list.
   */
  private <T> List<T> copyOf(List<T> list) {
    synchronized (list) {
      return new ArrayList<T>(list);
    }
  }

  /**
   * Adds a listener to receive changed events.
   */
  public void addListener(ZoomListener listener) {
    if (listener == null) {
      return;
    }
    synchronized (listeners) {
      listeners.add(listener);
    }
    listener.onZoomCapabilitiesChanged(canZoomOut(), canZoomIn());
    listener.onZoomChanged();
  }

  /**
   * @return true if it's possible to zoom out.
   */
  public boolean canZoomOut() {
    return level != minLevel;
  }

  /**
   * @return true if it's possible to zoom in.
   */
  public boolean canZoomIn() {
    return level != maxLevel;
  }

  /**
   * @return scale using inverse destination units.
   */
  public double getInverseScale() {
    double result = 1.0;
    try {
      result = 1.0 / getScale();
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * @return scale using destination units.
   */
  public double getScale() {
    return MapScale.toDistanceRatio(level, zoomBase);
  }

  /**
   * @return level index.
   */
  public int getLevel() {
    return level;
  }

  public void removeListener(ZoomListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  /**
   * Sets base for next used coordinates.
   * @param zoomBase base.
   */
  public void setZoomBase(int zoomBase) {
    this.zoomBase = zoomBase;
  }

  /**
   * Sets level to new value. Notifies listeners if state has changed.
   * If level is out of range, it is clamped.
   *
   * @param level zoom level index.
   */
  public void setLevel(int level) {
    applyLevel(level);
  }

  /**
   * Zooms out (reduce level index, move down).
   *
   * @return true when new level is used.
   */
  public boolean zoomOut() {
    return applyLevel(level - 1);
  }

  /**
   * Zooms in (increase level index, move up).
   *
   * @return true when new level is used.
   */
  public boolean zoomIn() {
    return applyLevel(level + 1);
  }

}
