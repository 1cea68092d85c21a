// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/** Web Mercator between the map and the view, from the camera and the view's size. */
public class Projection {
    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    private double worldSize() {
        return 512.0 * Math.pow(2, map.getCameraPosition().zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double x(double lon) { return (lon + 180) / 360; }

    private static double y(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    public PointF toScreenLocation(LatLng latLng) {
        // Bearing and tilt are ignored, so points are placed as on a flat, north-up map, unlike
        // the real projection, which applies both.
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        double sx = (x(latLng.getLongitude()) - x(camera.target.getLongitude())) * size + view.getWidth() / 2.0;
        double sy = (y(latLng.getLatitude()) - y(camera.target.getLatitude())) * size + view.getHeight() / 2.0;
        return new PointF((float) sx, (float) sy);
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        double wx = x(camera.target.getLongitude()) + (point.x - view.getWidth() / 2.0) / size;
        double wy = y(camera.target.getLatitude()) + (point.y - view.getHeight() / 2.0) / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northEast = fromScreenLocation(new PointF(view.getWidth(), 0));
        LatLng southWest = fromScreenLocation(new PointF(0, view.getHeight()));
        return new VisibleRegion(new LatLngBounds(northEast, southWest));
    }
}
