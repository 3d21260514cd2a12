/*
 * Contract that takes a coordinate and answers through PositionCallback with revisions split into
 * entered, inside and left lists.
 */
package app.map.callback;

import app.update.model.Revision;
import de.valrovik.domain.entity.pos.Coord;

import java.util.List;

public interface PositionListener {
    void notifyPosition(Coord position, PositionCallback callback);

    interface PositionCallback {
        void onGeofencesChecked(List<Revision> entered, List<Revision> inside,
                                List<Revision> left);
    }
}
