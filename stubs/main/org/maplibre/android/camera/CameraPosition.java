// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double bearing;
    public final double tilt;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override public String toString() { return "Target: " + target + ", Zoom:" + zoom; }

    /**
     * Only target and zoom can be set, so tilt and bearing always stay -1, unlike the real
     * builder, which also has bearing() and tilt().
     */
    public static final class Builder {
        private LatLng target;
        private double zoom = -1;

        public Builder target(LatLng target) { this.target = target; return this; }
        public Builder zoom(double zoom) { this.zoom = zoom; return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom, -1, -1); }
    }
}
