package app.map.callback;

import app.update.model.Revision;
import de.valrovik.domain.entity.pos.Coord;

import java.util.List;

public interface PositionListener {
    void notifyPosition(Coord position, PositionCallback callback);

    interface PositionCallback {
        void onPoisLoaded(List<Revision> addedPOIs, List<Revision> removedPOIs,
                          List<Revision> updatedPOIs);
    }
}
