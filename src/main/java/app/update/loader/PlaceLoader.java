package app.update.loader;

import app.update.model.Revision;
import de.valrovik.domain.entity.pos.Coord;

import java.util.List;

/**
 * Loads the entries around a map position asynchronously.
 */
public interface PlaceLoader
{
    public interface LoadListener
    {
        /**
         * The position is passed back so the listener can match results to the query that produced
         * them.
         */
        void onLoaded(Coord position, List<Revision> entered, List<Revision> inside, List<Revision> left);
    }

    void load(Coord position, LoadListener listener);
}
