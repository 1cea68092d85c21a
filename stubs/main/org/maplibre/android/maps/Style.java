// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.TileSet;

/** The loaded style: sources by id, layers in drawing order (first is lowest) and images. */
public class Style {
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    final JSONObject json;
    boolean fullyLoaded;

    Style(JSONObject json) {
        this.json = json;
    }

    public boolean isFullyLoaded() { return fullyLoaded; }

    public List<Layer> getLayers() { return new ArrayList<>(layers); }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) return layer;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) { return (T) getLayer(id); }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    /** A source that a layer still uses stays, and false is returned. */
    public boolean removeSource(String id) {
        for (Layer layer : layers) {
            if (id.equals(layer.getSourceId())) return false;
        }
        return sources.remove(id) != null;
    }

    public boolean removeSource(Source source) { return removeSource(source.getId()); }

    public void addLayer(Layer layer) { addLayerAt(layer, layers.size()); }

    public void addLayerAbove(Layer layer, String above) { addLayerAt(layer, indexOf(above) + 1); }

    public void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
    }

    private int indexOf(String id) {
        Layer anchor = getLayer(id);
        if (anchor == null) throw new CannotAddLayerException("Could not find layer " + id);
        return layers.indexOf(anchor);
    }

    public boolean removeLayer(String id) {
        Layer layer = getLayer(id);
        return layer != null && layers.remove(layer);
    }

    public boolean removeLayer(Layer layer) { return removeLayer(layer.getId()); }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    /**
     * The sdf flag is ignored, unlike the real style, which stores such an image as a signed
     * distance field that can be recoloured.
     */
    public void addImage(String name, Bitmap image, boolean sdf) { images.put(name, image); }

    public Bitmap getImage(String id) { return images.get(id); }

    /** Builds the sources and layers that the style JSON names. */
    void load() throws JSONException {
        JSONObject jsonSources = json.optJSONObject("sources");
        if (jsonSources != null) {
            for (java.util.Iterator<String> it = jsonSources.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject source = jsonSources.getJSONObject(id);
                // Every source that is not raster becomes a GeoJSON source holding only inline
                // data, so vector sources and GeoJSON given by URL carry no features here, unlike
                // the real style, which keeps each source type and fetches URLs.
                if ("raster".equals(source.getString("type"))) {
                    JSONArray tiles = source.getJSONArray("tiles");
                    String[] urls = new String[tiles.length()];
                    for (int i = 0; i < urls.length; i++) urls[i] = tiles.getString(i);
                    addSource(new RasterSource(id, new TileSet("2.1.0", urls), source.optInt("tileSize", 512)));
                } else {
                    GeoJsonSource geoJson = new GeoJsonSource(id);
                    Object data = source.opt("data");
                    if (data instanceof JSONObject) geoJson.setGeoJson(data.toString());
                    addSource(geoJson);
                }
            }
        }
        JSONArray jsonLayers = json.optJSONArray("layers");
        for (int i = 0; jsonLayers != null && i < jsonLayers.length(); i++) {
            JSONObject item = jsonLayers.getJSONObject(i);
            String id = item.getString("id");
            String source = item.optString("source", null);
            String type = item.getString("type");
            Layer layer = "raster".equals(type) ? new RasterLayer(id, source)
                : "symbol".equals(type) ? new SymbolLayer(id, source)
                : new Layer(id, source) {};
            // Of each layer's JSON, only its type, source and layout visibility are read, while
            // paint, filters and other layout keys are dropped, unlike the real style, which
            // applies them all.
            JSONObject layout = item.optJSONObject("layout");
            if (layout != null && layout.has("visibility")) {
                layer.setProperties(PropertyFactory.visibility(layout.getString("visibility")));
            }
            addLayer(layer);
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        /**
         * Only JSON text is kept, unlike the real builder, which also takes a style URI and
         * sources, layers and images to add on load.
         */
        private String json;

        public Builder fromJson(String styleJson) {
            json = styleJson;
            return this;
        }

        public String getJson() { return json; }
    }
}
