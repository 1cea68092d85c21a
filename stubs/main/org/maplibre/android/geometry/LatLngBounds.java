// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.geometry;

public class LatLngBounds {
    private final LatLng northEast;
    private final LatLng southWest;

    public LatLngBounds(LatLng northEast, LatLng southWest) {
        this.northEast = northEast;
        this.southWest = southWest;
    }

    public LatLng getNorthEast() { return northEast; }
    public LatLng getSouthWest() { return southWest; }

    public boolean contains(LatLng p) {
        return p.getLatitude() <= northEast.getLatitude() && p.getLatitude() >= southWest.getLatitude()
            && p.getLongitude() <= northEast.getLongitude() && p.getLongitude() >= southWest.getLongitude();
    }
}
