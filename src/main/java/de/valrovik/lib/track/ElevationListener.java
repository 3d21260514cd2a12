/*
 * Callback through which code receives an elevation profile for the loaded track, or null when
 * none is available.
 */
package de.valrovik.lib.track;

import de.valrovik.domain.entity.track.ElevationProfile;

public interface ElevationListener {
    void onProfile(ElevationProfile profile);
}
