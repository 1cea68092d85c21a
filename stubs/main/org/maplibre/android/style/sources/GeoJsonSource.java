// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(FeatureCollection collection) {
        List<Feature> list = collection == null ? null : collection.features();
        features = list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public void setGeoJson(String json) {
        setGeoJson(FeatureCollection.fromJson(json));
    }

    /** The source's features; the filter is not applied here. */
    public List<Feature> querySourceFeatures(Expression filter) {
        // Unlike MapLibre, which searches only tiles already loaded, this gives back every stored
        // feature, copied.
        return new ArrayList<>(features);
    }
}
