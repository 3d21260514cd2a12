/*
 * Checks a position against the geofence repository and sorts each returned status by its
 * transition into entered, inside or left lists. Each status is turned into a revision holding the
 * area id and name. All three lists, any of them possibly empty, go to the callback in a single
 * call, and a status with any other transition is left out.
 */
package app.geofence;

import app.map.callback.PositionListener;
import app.update.model.Revision;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.geofence.GeofenceRepository;
import de.valrovik.lib.geofence.Status;

import java.util.ArrayList;
import java.util.List;

public class GeofenceStatusClassifier implements PositionListener {

    private final GeofenceRepository manager;

    public GeofenceStatusClassifier(GeofenceRepository manager) {
        this.manager = manager;
    }

    /**
     * Only the area id and name carry over into the revision.
     */
    private void addStatus(Status status, List<Revision> into) {
        into.add(new Revision(status.getAreaId(), status.getAreaName()));
    }

    @Override
    public void notifyPosition(Coord pos, PositionCallback callback) {
        Status[] result = manager.checkGeofences(pos);
        List<Revision> entered = new ArrayList<>();
        List<Revision> inside = new ArrayList<>();
        List<Revision> left = new ArrayList<>();
        for (Status status : result) {
            switch (status.getTransition()) {
                case Entering:
                    addStatus(status, entered);
                    break;
                case Inside:
                    addStatus(status, inside);
                    break;
                case Leaving:
                    addStatus(status, left);
                    break;
            }
        }
        callback.onGeofencesChecked(entered, inside, left);
    }
}
