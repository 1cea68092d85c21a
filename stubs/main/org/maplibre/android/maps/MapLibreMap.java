// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

public class MapLibreMap {
    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;

    MapLibreMap(MapView view) {
        this.view = view;
        this.projection = new Projection(this, view);
    }

    /** The style once it has loaded, else null. */
    public Style getStyle() {
        return style != null && style.fullyLoaded ? style : null;
    }

    /** Runs now when the style has loaded, else once it has. */
    public void getStyle(Style.OnStyleLoaded callback) {
        if (getStyle() != null) callback.onStyleLoaded(style);
        else styleWaiters.add(callback);
    }

    public void setStyle(Style.Builder builder) { setStyle(builder, null); }

    /** Loads the style JSON on the next turn of the main looper, as the real map loads it later. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.fullyLoaded = false;
        style = null;
        handler.post(() -> {
            Style loaded;
            try {
                loaded = new Style(new JSONObject(builder.getJson()));
                loaded.load();
            } catch (Exception e) {
                view.failLoading("Failed to load style: " + e.getMessage());
                return;
            }
            JSONArray center = loaded.json.optJSONArray("center");
            if (camera.target.getLatitude() == 0 && camera.target.getLongitude() == 0 && center != null) {
                camera = new CameraPosition(new LatLng(center.optDouble(1), center.optDouble(0)),
                    loaded.json.optDouble("zoom", 0), 0, 0);
            }
            style = loaded;
            loaded.fullyLoaded = true;
            if (callback != null) callback.onStyleLoaded(loaded);
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(styleWaiters);
            styleWaiters.clear();
            for (Style.OnStyleLoaded waiter : waiting) waiter.onStyleLoaded(loaded);
        });
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() { return projection; }

    public void moveCamera(CameraUpdate update) { camera = update.getCameraPosition(this); }

    public void animateCamera(CameraUpdate update, int durationMs) { animateCamera(update, durationMs, null); }

    /** Moves the camera and calls back once the animation's time has passed. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The camera jumps at once, and onFinish is posted after the duration, while onCancel is
        // never called; the real map moves over the duration and cancels when another move
        // interrupts it.
        camera = update.getCameraPosition(this);
        if (callback != null) handler.postDelayed(callback::onFinish, durationMs);
    }

    public void triggerRepaint() {}

    /** Point features of the visible GeoJSON layers named (all when none are) that fall inside the box, top layer first. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        // Only GeoJSON point features count, each matched by its own position against the box, and
        // layer filters, icon sizes and other geometry types play no part, unlike the real map,
        // which tests what it drew.
        List<Feature> found = new ArrayList<>();
        Style current = getStyle();
        if (current == null) return found;
        List<Layer> layers = current.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layerIds.length > 0 && !java.util.Arrays.asList(layerIds).contains(layer.getId())) continue;
            if (Property.NONE.equals(layer.getVisibility().value) || layer.getSourceId() == null) continue;
            Source source = current.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (!(feature.geometry() instanceof Point)) continue;
                Point p = (Point) feature.geometry();
                PointF screen = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                if (box.contains(screen.x, screen.y)) found.add(feature);
            }
        }
        return found;
    }

    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) { longClickListeners.add(listener); }

    /** A tap (or long press) at a screen point, handed to the listeners until one consumes it. */
    void dispatchClick(PointF point, boolean longPress) {
        LatLng latLng = projection.fromScreenLocation(point);
        if (longPress) {
            for (OnMapLongClickListener listener : new ArrayList<>(longClickListeners)) if (listener.onMapLongClick(latLng)) return;
        } else {
            for (OnMapClickListener listener : new ArrayList<>(clickListeners)) if (listener.onMapClick(latLng)) return;
        }
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onCancel();
        void onFinish();
    }
}
