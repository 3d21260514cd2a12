/*
 * Runs a property search and turns each hit into a place keyed by the hit's rank. Each place is
 * filled with a description, properties and a primary image that the POI provider looks up by that
 * same rank. The whole map is built on the calling thread and delivered once together with the
 * caller's request id, so answers can be matched to requests.
 */
package app.poi;

import app.poi.io.PoiLoader;
import app.update.detail.Attributes;
import app.update.detail.Picture;
import app.update.detail.Place;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.PoiProvider;
import de.valrovik.lib.info.Image;
import de.valrovik.lib.search.SearchBackend;
import de.valrovik.lib.search.SearchResult;

import java.util.HashMap;
import java.util.Map;

public class PoiSearcher implements PoiLoader {

    private final PoiProvider poiSource;
    private final SearchBackend searcher;

    public PoiSearcher(PoiProvider poiSource, SearchBackend searcher) {
        this.poiSource = poiSource;
        this.searcher = searcher;
    }

    /**
     * Maps library image types to picture formats; an unmapped type yields a null format.
     */
    private Picture.Format toFormat(Image.Type type) {
        switch (type) {
            case JPEG:
                return Picture.Format.JPEG;
            case PNG:
                return Picture.Format.PNG;
            case BMP:
                return Picture.Format.BMP;
            case SVG:
                return Picture.Format.SVG;
            default:
                return null;
        }
    }

    @Override
    public void loadPois(int requestId, String query, PoiCallback callback) {
        Map<Integer, Place> result = new HashMap<>();
        // The search is always anchored at coordinate 0,0, whatever the caller's position.
        Coord pos = new Coord(0.0, 0.0);
        for (SearchResult item : searcher.findByProperty(pos, query)) {
            // The rank serves as the provider lookup index and as the result key, so when two hits
            // share a rank only the later one is kept.
            int index = item.getRank();
            String shortDescription = poiSource.poiShortDescription(index);
            Map<String,String> attributes = poiSource.poiProperties(index);
            Image primaryImage = poiSource.poiPrimaryImage(index);
            Place.PlaceBuilder builder = new Place.PlaceBuilder(
                item.getPosition(),
                item.getIndex(),
                item.getName()
            );
            if (shortDescription != null) {
                // When a short description is present it goes into the place's URL field.
                builder.setUrl(shortDescription);
            }
            if (primaryImage != null) {
                builder.setImage(new Picture(
                    toFormat(primaryImage.getType()),
                    primaryImage.getData()
                ));
            }
            builder.setAttributes(new Attributes(attributes));
            result.put(index, builder.build());
        }
        callback.onPoisLoaded(requestId, result);
    }
}
